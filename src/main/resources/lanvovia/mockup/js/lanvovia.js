/* lanvovia.js: Ajax helpers of lanvovia pages (ES5). */
function lanvovia_show(h){
	if(typeof h!='string')return;
	document.open();document.write(h);document.close();
}
function lanvovia_send(m,u,d){
	var x=new XMLHttpRequest();
	x.open(m,u,true);
	if(d!=null)x.setRequestHeader('Content-Type','application/x-www-form-urlencoded');
	x.onreadystatechange=function(){
		if(x.readyState==4&&x.status==200)lanvovia_show(JSON.parse(x.responseText));
	};
	x.send(d);
}
/* Called by the form reply page in the hidden frame: fetches and shows the postback. */
function lanvovia_form_ok(key){
	lanvovia_send('GET','lanvovia.json.na?key='+encodeURIComponent(key),null);
}
function lanvovia_pair(n,v){
	return encodeURIComponent(n)+'='+encodeURIComponent(v);
}
/* Posts the form's successful controls by XMLHttpRequest and shows the postback; returns false. */
function lanvovia_ajax(f){
	var p=[],e=f.elements,i,j,c,t;
	for(i=0;i<e.length;i++){
		c=e[i];t=c.type;
		if(!c.name||c.disabled||/^(submit|button|reset|image|file)$/.test(t)||/^(checkbox|radio)$/.test(t)&&!c.checked)continue;
		if(t=='select-multiple'){
			for(j=0;j<c.options.length;j++)if(c.options[j].selected)p.push(lanvovia_pair(c.name,c.options[j].value));
		}
		else p.push(lanvovia_pair(c.name,c.value));
	}
	p.push(lanvovia_pair('lanvovia_a_ajax',f.lanvovia_page_ukey.value));
	lanvovia_send('POST',f.action,p.join('&'));
	return false;
}
/* Targets the form at the hidden frame lanvovia_frame and returns true: the browser then submits it. */
function lanvovia_form(f){
	var d=document,i=d.getElementById('lanvovia_frame'),h=f.lanvovia_form_ajax;
	if(!i){
		i=d.createElement('iframe');
		i.name=i.id='lanvovia_frame';
		i.style.display='none';
		d.body.appendChild(i);
	}
	if(!h){
		h=d.createElement('input');
		h.type='hidden';h.name='lanvovia_form_ajax';
		f.appendChild(h);
	}
	h.value=f.lanvovia_page_ukey.value;
	f.target='lanvovia_frame';
	return true;
}
