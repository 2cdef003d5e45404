<#-- The catalog page shell: shows what the UI controller put in the model; the catalog itself is read from /services/api. -->
<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>App catalog</title></head>
<body data-view="${view}" data-device-category="${deviceCategory!}" data-on-premise="${isOnPremise?c}">
<h1>App catalog</h1>
<dl>
  <dt>Device category</dt><dd id="deviceCategory">${deviceCategory!}</dd>
  <dt>Device type</dt><dd id="deviceType">${deviceType!}</dd>
  <dt>Device id</dt><dd id="deviceId">${deviceId!}</dd>
  <dt>User</dt><dd id="userId">${userId!}</dd>
  <#if hasLaunchableApps??><dt>Launchable apps</dt><dd id="hasLaunchableApps">${hasLaunchableApps?c}</dd></#if>
  <#if awsCDNHostname??><dt>CDN</dt><dd id="awsCDNHostname">${awsCDNHostname}</dd></#if>
</dl>
<#if featureToggles??>
<ul id="featureToggles">
<#list featureToggles as name, enabled>
  <li data-feature="${name}">${name}: ${enabled?c}</li>
</#list>
</ul>
</#if>
</body>
</html>
