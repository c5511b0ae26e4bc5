package com.dravivo.integration.xmlimporter

import org.xml.sax.SAXException

/** Exception signalling to the parser that the desired limit has been reached and parsing can halt */
class LimitSAXException extends SAXException
