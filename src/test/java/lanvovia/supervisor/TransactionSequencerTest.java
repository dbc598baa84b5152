/*
 * Checks transaction path segments against a factory holding two pages with ids 40 and 41: a full
 * segment from makeURI parses back and its number is accepted once; search-engine and redirect
 * segments parse on their own.
 */
package lanvovia.supervisor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import lanvovia.Page;

public class TransactionSequencerTest {
    enum Id implements PageID {
	A, B;
	/**
	 * Ids 40 and 41 are written as 14 and 15 in base 36.
	 */
	public int getID() { return ordinal()+40; }
	public boolean isSame(Page p) { return p.getID()==this; }
	public PageFactory getPageFactory() { return null; }
	public PageID getPageID(int id) { return null; }
    }

    public static class A extends NullPage {
	public PageID getID() { return Id.A; }
    }

    public static class B extends NullPage {
	public PageID getID() { return Id.B; }
    }

    private final PageFactory fact=new PageFactory(0, 0) {
	{
	    addPage(new A());
	    addPage(new B());
	}
	public NullPage getNullPage() { return null; }
    };

    @Test
    public void transactionSegmentIsReadBackAndItsNumberUsedOnce() {
	TransactionSequencer seq=new TransactionSequencer();
	String uri="/ctx/"+TransactionSequencer.makeURI(seq, Id.A, Id.B, 3, 40, true);
	// From key 3 stays 3, to key 40 becomes 14, and a fresh sequencer's first number is 1.
	assertTrue(uri, uri.matches("/ctx/lvf\\.14\\.lvt\\.15\\.lvk\\.3\\.lvj\\.14\\.lvs\\.1"));
	assertTrue(TransactionSequencer.isMustSession(uri));
	// lastSegment drops the ;jsessionid part before splitting.
	PathData p=TransactionSequencer.parsePath(seq, uri+";jsessionid=x", fact, null);
	assertEquals(Id.A, p.from.getID());
	assertEquals(Id.B, p.to.getID());
	assertEquals(3, (int)p.from_histry);
	assertEquals(40, (int)p.to_histry);
	assertFalse(p.called);
	// Number 1 is no longer outstanding and not above last_no, so the second parse marks it as
	// used.
	assertTrue(TransactionSequencer.parsePath(seq, uri, fact, null).called);
	// A fresh sequencer has handed out nothing, so 1 is above its last_no and counts as unused.
	assertFalse(TransactionSequencer.parsePath(new TransactionSequencer(), uri, fact, null).called);
    }

    @Test
    public void searchEngineRedirectAndOtherSegments() {
	String se=TransactionSequencer.makeURI(new TransactionSequencer(), Id.A, Id.B, 0, 0, false);
	assertEquals("lvt.15", se);
	assertFalse(TransactionSequencer.isMustSession(se));
	PathData p=TransactionSequencer.parsePath(null, se, fact, null);
	assertNull(p.from);
	assertEquals(Id.B, p.to.getID());
	assertFalse(TransactionSequencer.isMustSession("/lvs.z"));
	// z is 35 in base 36.
	assertEquals(35, (int)TransactionSequencer.parsePath(null, "/lvs.z", fact, null).redirect);
	assertNull(TransactionSequencer.parsePath(null, "/index.html", fact, null));
	assertNull(TransactionSequencer.parsePath(null, "/lvf.1.lvt.15.lvk.0.lvj.0", fact, null));
    }
}
