<#assign view="index-v2">
<#include "catalog-page.ftl">
