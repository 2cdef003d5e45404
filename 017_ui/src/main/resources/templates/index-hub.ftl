<#assign view="index-hub">
<#include "catalog-page.ftl">
