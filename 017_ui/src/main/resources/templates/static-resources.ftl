<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>Static resources</title></head>
<body>
<h1>Static resources</h1>
<p id="resourceBase">${(awsCDNHostname)!""}/catalog-portal</p>
</body>
</html>
