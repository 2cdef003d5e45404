<#assign view="indexDev">
<#include "catalog-page.ftl">
