<?xml version="1.0" encoding="UTF-8"?>
<!--
  Run by RestConfigParser on every restconfig document (restconfig.xml, included files, *.wsinc)
  before it is read. Input and output are a RestConfig tree: a root element treated as Constant,
  with Constant (value), Variable (name), Remainder (name), Include (value, href) and Service (type)
  elements.

  There are no corrections yet, so the document is copied unchanged.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

	<xsl:template match="@*|node()">
		<xsl:copy>
			<xsl:apply-templates select="@*|node()"/>
		</xsl:copy>
	</xsl:template>

</xsl:stylesheet>
