package lanvovia.supervisor;

/**
 * What link writing needs to know of the server and the session.
 */
interface ServerInformation {
    PageFactory getPageFactory();

    TransactionSequencer getTransactionSequencer();

    boolean isSearchEngine();

    String getServerName();

    String getContextPath();

    /** @return the stage id, or null without multi-stage sessions. */
    String getMultiStageSessionID();

    HistorySet getHistorySet();
}
