<#assign view="indexDev-v2">
<#include "catalog-page.ftl">
