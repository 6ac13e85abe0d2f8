<?xml version="1.0" encoding="UTF-8"?>
<!--
  First stylesheet of the Nagios listener (NagiosListener.properties, xsl_1). It gets one event,
  <NagiosEvent typ="213"><_1>...</_1><_4>...</_4>...<_999/></NagiosEvent>, with an element "_<key>"
  per "key=value" line of the NDO data block, and passes it on unchanged. Change it to select or
  rename the fields the process needs.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:template match="/">
		<xsl:copy-of select="."/>
	</xsl:template>
</xsl:stylesheet>
