<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>Admin console</title></head>
<body>
<h1>Admin console</h1>
<#if errorMessageCode??><p id="errorMessageCode">${errorMessageCode}</p></#if>
<#if redirectUrl??><p><a id="redirectUrl" href="${redirectUrl}">Continue</a></p></#if>
</body>
</html>
