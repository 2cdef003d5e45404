<#assign view="index-hub-dev">
<#include "catalog-page.ftl">
