<#assign view="index">
<#include "catalog-page.ftl">
