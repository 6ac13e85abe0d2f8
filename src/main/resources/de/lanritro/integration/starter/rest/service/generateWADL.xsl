<?xml version="1.0" encoding="UTF-8"?>
<!--
  Makes a WADL (http://wadl.dev.java.net/2009/02) from the current REST configuration, as written by
  RestConfig.toXml(): a Root element with Constant (value), Variable (name) and Remainder (name)
  children, each node holding at most one Service element (type, access attributes such as
  wadlAllowed, and for Http and Soap services Operation children).

  Parameters (set by WadlService.generateWADL):
    base  the base URL of the resources
    path  the path segments of the node to describe; empty for the whole configuration

  The node addressed by path becomes the top resource, with its descendants as nested resources.
  Only what is released with wadlAllowed="true" is described:
    Http  one method per Operation released, named after the operation; WADL elements (doc,
          request, response) among the Operation's children are copied into the method
    Soap  POST when an Operation is released, GET when the Wsdl element is released and serves one
    File  GET when the Service is released
  Resources with nothing released in their subtree are left out, and so are the "##DRAIN" nodes
  added by the parser.
-->
<xsl:stylesheet version="3.0"
	xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
	xmlns:xs="http://www.w3.org/2001/XMLSchema"
	xmlns:h="urn:x4:rest:wadl-helper"
	xmlns="http://wadl.dev.java.net/2009/02"
	xmlns:wadl="http://wadl.dev.java.net/2009/02"
	exclude-result-prefixes="xs h wadl">

	<xsl:output method="xml" indent="yes" encoding="UTF-8"/>

	<xsl:param name="base" as="xs:string" select="'/'"/>
	<xsl:param name="path" as="xs:string*" select="()"/>

	<xsl:template match="/">
		<xsl:variable name="target" select="h:find(/*, $path)"/>
		<application xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"
			xsi:schemaLocation="http://wadl.dev.java.net/2009/02 wadl.xsd">
			<!-- declared explicitly: exclude-result-prefixes drops the XML Schema namespace by URI -->
			<xsl:namespace name="xsd" select="'http://www.w3.org/2001/XMLSchema'"/>
			<xsl:if test="exists($target) and h:described($target)">
				<resources base="{$base}">
					<xsl:apply-templates select="$target" mode="resource">
						<xsl:with-param name="resourcePath"
							select="if (empty($path)) then '/' else string-join($path, '/')"/>
					</xsl:apply-templates>
				</resources>
			</xsl:if>
		</application>
	</xsl:template>

	<!-- The node reached from $node along $segments: a Constant with the segment as value wins over
		the Variable or Remainder child; a Remainder takes all further segments. -->
	<xsl:function name="h:find" as="element()?">
		<xsl:param name="node" as="element()"/>
		<xsl:param name="segments" as="xs:string*"/>
		<xsl:choose>
			<xsl:when test="empty($segments) or $node/self::Remainder">
				<xsl:sequence select="$node"/>
			</xsl:when>
			<xsl:otherwise>
				<xsl:variable name="next"
					select="($node/Constant[@value = $segments[1]], $node/(Variable | Remainder)[@name != '##DRAIN'])[1]"/>
				<xsl:sequence select="if (exists($next)) then h:find($next, tail($segments)) else ()"/>
			</xsl:otherwise>
		</xsl:choose>
	</xsl:function>

	<xsl:function name="h:children" as="element()*">
		<xsl:param name="node" as="element()"/>
		<xsl:sequence select="$node/(Constant | Variable | Remainder[@name != '##DRAIN'])"/>
	</xsl:function>

	<!-- the names of the released HTTP methods of a node's service -->
	<xsl:function name="h:methods" as="xs:string*">
		<xsl:param name="node" as="element()"/>
		<xsl:variable name="service" select="$node/Service[1]"/>
		<xsl:choose>
			<xsl:when test="$service/@type = 'Http'">
				<xsl:sequence select="$service/Operation[@wadlAllowed = 'true']/string(@name)"/>
			</xsl:when>
			<xsl:when test="$service/@type = 'Soap'">
				<xsl:sequence select="('POST')[exists($service/Operation[@wadlAllowed = 'true'])],
					('GET')[exists($service/Wsdl[@wadlAllowed = 'true' and @mode != 'NONE'])]"/>
			</xsl:when>
			<xsl:when test="$service/@type = 'File'">
				<xsl:sequence select="('GET')[$service/@wadlAllowed = 'true']"/>
			</xsl:when>
		</xsl:choose>
	</xsl:function>

	<xsl:function name="h:described" as="xs:boolean">
		<xsl:param name="node" as="element()"/>
		<xsl:sequence select="exists(h:methods($node)) or (some $child in h:children($node) satisfies h:described($child))"/>
	</xsl:function>

	<xsl:template match="*" mode="resource">
		<xsl:param name="resourcePath" as="xs:string"/>
		<xsl:variable name="service" select="Service[1]"/>
		<resource path="{$resourcePath}">
			<xsl:if test="(self::Variable or self::Remainder) and $resourcePath = concat('{', @name, '}')">
				<param name="{@name}" style="template" type="xsd:string" required="true"/>
			</xsl:if>
			<xsl:for-each select="h:methods(.)">
				<xsl:variable name="method" select="."/>
				<method name="{$method}">
					<xsl:if test="$service/@type = 'Http'">
						<xsl:copy-of select="$service/Operation[@wadlAllowed = 'true' and @name = $method][1]/(wadl:doc | wadl:request | wadl:response)"/>
					</xsl:if>
				</method>
			</xsl:for-each>
			<xsl:for-each select="h:children(.)[h:described(.)]">
				<xsl:apply-templates select="." mode="resource">
					<xsl:with-param name="resourcePath" select="if (self::Constant) then string(@value) else concat('{', @name, '}')"/>
				</xsl:apply-templates>
			</xsl:for-each>
		</resource>
	</xsl:template>

</xsl:stylesheet>
