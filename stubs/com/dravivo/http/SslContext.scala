// Host stand-in: a client certificate for HTTPS calls (see README, "Host stand-in").
package com.dravivo.http

import org.apache.http.conn.ssl.SSLConnectionSocketFactory

case class SslContext(clientCertificateFilePath: String, socketFactory: SSLConnectionSocketFactory)
