<?xml version="1.0" encoding="UTF-8"?>
<!--
  XSL-FO to HTML for the report type "html" of Xvision (Xvision_web): the flows of the page
  sequences become the body; blocks, inlines, lists, tables, links and graphics become their HTML
  counterparts. Page masters and static content (headers, footers) are left out.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
	xmlns:fo="http://www.w3.org/1999/XSL/Format" exclude-result-prefixes="fo">

	<xsl:output method="html" encoding="UTF-8" indent="no"/>

	<xsl:template match="/">
		<html>
			<head>
				<meta http-equiv="Content-Type" content="text/html; charset=UTF-8"/>
				<title><xsl:value-of select="(//fo:title)[1]"/></title>
			</head>
			<body>
				<xsl:apply-templates select="fo:root/fo:page-sequence"/>
			</body>
		</html>
	</xsl:template>

	<xsl:template match="fo:page-sequence">
		<div class="page-sequence">
			<xsl:apply-templates select="fo:flow"/>
		</div>
	</xsl:template>

	<xsl:template match="fo:flow | fo:block-container | fo:wrapper">
		<xsl:apply-templates/>
	</xsl:template>

	<xsl:template match="fo:block">
		<div><xsl:call-template name="style"/><xsl:apply-templates/></div>
	</xsl:template>

	<xsl:template match="fo:inline">
		<span><xsl:call-template name="style"/><xsl:apply-templates/></span>
	</xsl:template>

	<xsl:template match="fo:list-block">
		<ul><xsl:apply-templates select="fo:list-item"/></ul>
	</xsl:template>

	<xsl:template match="fo:list-item">
		<li><xsl:apply-templates select="fo:list-item-body"/></li>
	</xsl:template>

	<xsl:template match="fo:list-item-body">
		<xsl:apply-templates/>
	</xsl:template>

	<xsl:template match="fo:table">
		<table border="1"><xsl:apply-templates select="fo:table-header | fo:table-body | fo:table-footer"/></table>
	</xsl:template>

	<xsl:template match="fo:table-header">
		<thead><xsl:apply-templates select="fo:table-row"/></thead>
	</xsl:template>

	<xsl:template match="fo:table-body">
		<tbody><xsl:apply-templates select="fo:table-row"/></tbody>
	</xsl:template>

	<xsl:template match="fo:table-footer">
		<tfoot><xsl:apply-templates select="fo:table-row"/></tfoot>
	</xsl:template>

	<xsl:template match="fo:table-row">
		<tr><xsl:apply-templates select="fo:table-cell"/></tr>
	</xsl:template>

	<xsl:template match="fo:table-cell">
		<td>
			<xsl:if test="@number-columns-spanned"><xsl:attribute name="colspan"><xsl:value-of select="@number-columns-spanned"/></xsl:attribute></xsl:if>
			<xsl:if test="@number-rows-spanned"><xsl:attribute name="rowspan"><xsl:value-of select="@number-rows-spanned"/></xsl:attribute></xsl:if>
			<xsl:apply-templates/>
		</td>
	</xsl:template>

	<xsl:template match="fo:basic-link">
		<a href="{@external-destination}{@internal-destination}"><xsl:apply-templates/></a>
	</xsl:template>

	<xsl:template match="fo:external-graphic">
		<!-- src is url(...) or a plain URI -->
		<xsl:variable name="uri">
			<xsl:choose>
				<xsl:when test="contains(@src, '(')"><xsl:value-of select="substring-before(substring-after(@src, '('), ')')"/></xsl:when>
				<xsl:otherwise><xsl:value-of select="@src"/></xsl:otherwise>
			</xsl:choose>
		</xsl:variable>
		<img src="{translate($uri, &quot;'&quot;, '')}"/>
	</xsl:template>

	<xsl:template match="fo:page-number">
		<xsl:text>1</xsl:text>
	</xsl:template>

	<xsl:template match="fo:leader | fo:footnote | fo:marker | fo:retrieve-marker | fo:page-number-citation"/>

	<!-- the FO properties HTML knows as CSS -->
	<xsl:template name="style">
		<xsl:variable name="css">
			<xsl:for-each select="@font-weight | @font-style | @font-size | @font-family | @color | @background-color | @text-align | @text-decoration">
				<xsl:value-of select="concat(local-name(), ':', ., ';')"/>
			</xsl:for-each>
		</xsl:variable>
		<xsl:if test="string($css)"><xsl:attribute name="style"><xsl:value-of select="$css"/></xsl:attribute></xsl:if>
	</xsl:template>
</xsl:stylesheet>
