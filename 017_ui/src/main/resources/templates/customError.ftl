<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>${messageHeader!"Error"}</title></head>
<body>
<h1 id="messageHeader">${messageHeader!}</h1>
<p id="genericErrorMsg">${genericErrorMsg!}</p>
<p id="errorObj">${errorObj!}</p>
<a id="logout" href="${logoutPath!}">Sign out</a>
</body>
</html>
