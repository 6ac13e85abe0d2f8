<?xml version="1.0" encoding="UTF-8"?>
<!--
  WSDL 1.1 of a WS2 starter service document (see WsService.createWSDL): one SOAP 1.1 document/literal operation per
  Operation, its soapAction being the operation's name (the servlet picks the operation by the SOAPAction header). The
  input and output may be any XML, so the request element {name} and the response element {name}Response are of type
  xsd:anyType. The port's address is $SOAP_SERVER_PREFIX followed by the service's urlpart.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
	xmlns:wsdl="http://schemas.xmlsoap.org/wsdl/" xmlns:soap="http://schemas.xmlsoap.org/wsdl/soap/"
	xmlns:xsd="http://www.w3.org/2001/XMLSchema" xmlns:tns="http://lanritro.de/x4/ws2">

	<xsl:param name="SOAP_SERVER_PREFIX"/>
	<xsl:output method="xml" encoding="UTF-8" indent="yes"/>

	<xsl:template match="/*">
		<wsdl:definitions name="{@name}" targetNamespace="http://lanritro.de/x4/ws2">
			<wsdl:types>
				<xsd:schema targetNamespace="http://lanritro.de/x4/ws2" elementFormDefault="qualified">
					<xsl:for-each select="Operation">
						<xsd:element name="{@name}" type="xsd:anyType"/>
						<xsd:element name="{@name}Response" type="xsd:anyType"/>
					</xsl:for-each>
				</xsd:schema>
			</wsdl:types>
			<xsl:for-each select="Operation">
				<wsdl:message name="{@name}Request">
					<wsdl:part name="parameters" element="tns:{@name}"/>
				</wsdl:message>
				<wsdl:message name="{@name}Response">
					<wsdl:part name="parameters" element="tns:{@name}Response"/>
				</wsdl:message>
			</xsl:for-each>
			<wsdl:portType name="{@name}PortType">
				<xsl:for-each select="Operation">
					<wsdl:operation name="{@name}">
						<wsdl:input message="tns:{@name}Request"/>
						<wsdl:output message="tns:{@name}Response"/>
					</wsdl:operation>
				</xsl:for-each>
			</wsdl:portType>
			<wsdl:binding name="{@name}Binding" type="tns:{@name}PortType">
				<soap:binding style="document" transport="http://schemas.xmlsoap.org/soap/http"/>
				<xsl:for-each select="Operation">
					<wsdl:operation name="{@name}">
						<soap:operation soapAction="{@name}"/>
						<wsdl:input><soap:body use="literal"/></wsdl:input>
						<wsdl:output><soap:body use="literal"/></wsdl:output>
					</wsdl:operation>
				</xsl:for-each>
			</wsdl:binding>
			<wsdl:service name="{@name}">
				<wsdl:port name="{@name}Port" binding="tns:{@name}Binding">
					<soap:address location="{concat($SOAP_SERVER_PREFIX, @urlpart)}"/>
				</wsdl:port>
			</wsdl:service>
		</wsdl:definitions>
	</xsl:template>
</xsl:stylesheet>
