<?xml version="1.0" encoding="UTF-8"?>
<!--
  Makes a WSDL 1.1 document for a SOAP service of the REST starter (Wsdl mode RPC or DOCUMENT). The
  input is the Service element of the configuration:

    <Service type="Soap">
      <SoapVersion><SOAP11/><SOAP12/></SoapVersion>
      <Wsdl mode="DOCUMENT"/>
      <Namespace prefix="ord" namespace="urn:orders" schemaLocation="http://host/orders.xsd"/>
      <Operation name="ord:getOrder" process="...">
        <Input><Part element="ord:GetOrder"/></Input>
        <Output><Part element="ord:GetOrderResponse"/></Output>
      </Operation>
    </Service>

  Parameter RequestUri: the URL the WSDL was requested with; it becomes the endpoint address.

  The first Namespace gives the target namespace and the prefix for the WSDL's own components
  (without a Namespace element: RequestUri with prefix "tns"). All Namespace prefixes are declared,
  so qualified names in the configuration keep their meaning; those with a schemaLocation are
  imported into the types. Each child element of Input and Output becomes a message part: with an
  element attribute it refers to that element, else to its type attribute (default xsd:anyType).
  The part name is the name attribute, else the local name of the element, else "parameters". Each
  operation is named after the local part of its name; one binding and port is made per SOAP
  version, with literal bodies in the style of the Wsdl mode.
-->
<xsl:stylesheet version="3.0"
	xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
	xmlns:xs="http://www.w3.org/2001/XMLSchema"
	xmlns:wsdl="http://schemas.xmlsoap.org/wsdl/"
	xmlns:soap="http://schemas.xmlsoap.org/wsdl/soap/"
	xmlns:soap12="http://schemas.xmlsoap.org/wsdl/soap12/"
	xmlns:h="urn:x4:rest:wsdl-helper"
	exclude-result-prefixes="xs h">

	<xsl:output method="xml" indent="yes" encoding="UTF-8"/>

	<xsl:param name="RequestUri" as="xs:string" select="'http://localhost/'"/>

	<xsl:variable name="service" select="/*"/>
	<xsl:variable name="namespaces" select="$service/Namespace[normalize-space(@prefix) != '' and normalize-space(@namespace) != '']"/>
	<xsl:variable name="tns" select="if ($namespaces) then normalize-space($namespaces[1]/@namespace) else $RequestUri"/>
	<xsl:variable name="p" select="if ($namespaces) then normalize-space($namespaces[1]/@prefix) else 'tns'"/>
	<xsl:variable name="style" select="if ($service/Wsdl/@mode = 'RPC') then 'rpc' else 'document'"/>
	<xsl:variable name="operations" select="$service/Operation[normalize-space(@name) != '']"/>
	<xsl:variable name="versions" select="$service/SoapVersion/*/local-name()"/>

	<xsl:function name="h:local" as="xs:string">
		<xsl:param name="qname" as="xs:string"/>
		<xsl:sequence select="if (contains($qname, ':')) then substring-after($qname, ':') else $qname"/>
	</xsl:function>

	<xsl:template match="/">
		<wsdl:definitions name="Service" targetNamespace="{$tns}">
			<xsl:namespace name="xsd" select="'http://www.w3.org/2001/XMLSchema'"/>
			<xsl:if test="empty($namespaces)">
				<xsl:namespace name="tns" select="$tns"/>
			</xsl:if>
			<xsl:for-each select="$namespaces">
				<xsl:namespace name="{normalize-space(@prefix)}" select="normalize-space(@namespace)"/>
			</xsl:for-each>

			<xsl:variable name="imports" select="$namespaces[normalize-space(@schemaLocation) != '']"/>
			<xsl:if test="$imports">
				<wsdl:types>
					<xsd:schema xmlns:xsd="http://www.w3.org/2001/XMLSchema">
						<xsl:for-each select="$imports">
							<xsd:import namespace="{normalize-space(@namespace)}" schemaLocation="{normalize-space(@schemaLocation)}"/>
						</xsl:for-each>
					</xsd:schema>
				</wsdl:types>
			</xsl:if>

			<xsl:for-each select="$operations">
				<xsl:variable name="name" select="h:local(normalize-space(@name))"/>
				<wsdl:message name="{$name}Request">
					<xsl:apply-templates select="Input/*" mode="part"/>
				</wsdl:message>
				<wsdl:message name="{$name}Response">
					<xsl:apply-templates select="Output/*" mode="part"/>
				</wsdl:message>
			</xsl:for-each>

			<wsdl:portType name="PortType">
				<xsl:for-each select="$operations">
					<xsl:variable name="name" select="h:local(normalize-space(@name))"/>
					<wsdl:operation name="{$name}">
						<wsdl:input message="{$p}:{$name}Request"/>
						<wsdl:output message="{$p}:{$name}Response"/>
					</wsdl:operation>
				</xsl:for-each>
			</wsdl:portType>

			<xsl:if test="$versions = 'SOAP11'">
				<wsdl:binding name="Soap11Binding" type="{$p}:PortType">
					<soap:binding style="{$style}" transport="http://schemas.xmlsoap.org/soap/http"/>
					<xsl:for-each select="$operations">
						<wsdl:operation name="{h:local(normalize-space(@name))}">
							<soap:operation soapAction=""/>
							<wsdl:input><soap:body use="literal"><xsl:call-template name="rpc-namespace"/></soap:body></wsdl:input>
							<wsdl:output><soap:body use="literal"><xsl:call-template name="rpc-namespace"/></soap:body></wsdl:output>
						</wsdl:operation>
					</xsl:for-each>
				</wsdl:binding>
			</xsl:if>
			<xsl:if test="$versions = 'SOAP12'">
				<wsdl:binding name="Soap12Binding" type="{$p}:PortType">
					<soap12:binding style="{$style}" transport="http://schemas.xmlsoap.org/soap/http"/>
					<xsl:for-each select="$operations">
						<wsdl:operation name="{h:local(normalize-space(@name))}">
							<soap12:operation soapAction=""/>
							<wsdl:input><soap12:body use="literal"><xsl:call-template name="rpc-namespace"/></soap12:body></wsdl:input>
							<wsdl:output><soap12:body use="literal"><xsl:call-template name="rpc-namespace"/></soap12:body></wsdl:output>
						</wsdl:operation>
					</xsl:for-each>
				</wsdl:binding>
			</xsl:if>

			<wsdl:service name="Service">
				<xsl:if test="$versions = 'SOAP11'">
					<wsdl:port name="Soap11Port" binding="{$p}:Soap11Binding">
						<soap:address location="{$RequestUri}"/>
					</wsdl:port>
				</xsl:if>
				<xsl:if test="$versions = 'SOAP12'">
					<wsdl:port name="Soap12Port" binding="{$p}:Soap12Binding">
						<soap12:address location="{$RequestUri}"/>
					</wsdl:port>
				</xsl:if>
			</wsdl:service>
		</wsdl:definitions>
	</xsl:template>

	<xsl:template match="*" mode="part">
		<wsdl:part name="{(normalize-space(@name)[. != ''], @element/h:local(normalize-space(.)), 'parameters')[1]}">
			<xsl:choose>
				<xsl:when test="normalize-space(@element) != ''">
					<xsl:attribute name="element" select="normalize-space(@element)"/>
				</xsl:when>
				<xsl:otherwise>
					<xsl:attribute name="type" select="(normalize-space(@type)[. != ''], 'xsd:anyType')[1]"/>
				</xsl:otherwise>
			</xsl:choose>
		</wsdl:part>
	</xsl:template>

	<!-- in RPC style the body's wrapper element is in the namespace of the operation name -->
	<xsl:template name="rpc-namespace">
		<xsl:if test="$style = 'rpc'">
			<xsl:variable name="prefix" select="substring-before(normalize-space(@name), ':')"/>
			<xsl:attribute name="namespace" select="($namespaces[normalize-space(@prefix) = $prefix][1]/normalize-space(@namespace), $tns)[1]"/>
		</xsl:if>
	</xsl:template>

</xsl:stylesheet>
