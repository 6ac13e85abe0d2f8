/*
 * Names of XML elements and attributes in the request and deserialization format; the
 * deserializators read class, collection and element, and compare collection values with array and
 * enum.
 */
package de.lanritro.integration.util.sax.deserializationfw;

public interface Constants
{
  String REQUESTS = "requests";
  String REQUEST = "request";
  String WSDL = "wsdl";
  String OPERATION = "operationName";
  String ARGUMENT = "argument";
  String NUM = "num";
  String ID = "id";
  String MAP = "map";
  String ENUM = "enum";
  String NS = "ns";
  String NAME = "name";
  String CLASS = "class";
  String COLLECTION = "collection";
  String ELEMENT = "element";
  String LOGIN = "login";
  String PWD = "pwd";
  String ESCCHAR = "escchar";
  String ARRAY = "array";
}
