/*
 * Handles the admin action "get_msd", which looks up one version of a published web service and
 * returns it as a Base64-encoded zip archive in the JSON field "msd". The request supplies the
 * service name and version number. An unknown service fails with code 2 and an unknown version
 * with code 3. The archive is written to a temporary file, read back and encoded, and the file is
 * deleted afterwards.
 */
package com.dravivo

import com.dravivo.m2ee.api.AdminAction
import org.json.JSONObject
import com.dravivo.integration.Integration
import com.dravivo.m2ee.api.AdminException
import com.dravivo.integration.model.webservices.ModelVersionedService
import com.dravivo.integration.webservices.publish.PublishedWebserviceModule
import java.io.{FileOutputStream, File}
import java.util.zip.{ZipEntry, ZipOutputStream}
import org.apache.commons.io.FileUtils
import org.apache.commons.codec.binary.Base64

class MsdExportAction(integration: Integration, urlProvider: PublishedWebserviceModule) extends AdminAction {

  setName("get_msd")

  private val serviceNotFoundCode: Int = 2
  private val versionNotFoundCode: Int = 3

  def getServiceNotFoundCode(): Int = serviceNotFoundCode
  def getVersionNotFoundCode(): Int = versionNotFoundCode

  override def execute(json: JSONObject): JSONObject = {
    val serviceName = json.getString("service_name")
    val version = json.getInt("version")

    val versions = integration.getPublishedServices.get(serviceName)
    // require's message is by-name, so the AdminException is built and thrown only when the lookup
    // fails, and it replaces require's own IllegalArgumentException.
    require(versions != null, throw new AdminException("Unknown service '%s'".format(serviceName), getServiceNotFoundCode))
    val service = versions.get(version)
    require(service != null, throw new AdminException("Unknown version '%s' for service '%s'".format(version, serviceName), getVersionNotFoundCode))
    // The finally block deletes the temporary file even when writing or encoding fails.
    val file = File.createTempFile("msd", "msd")
    try {
      writeMsdArchive(file, service)
      return new JSONObject().put("msd", new String(Base64.encodeBase64(FileUtils.readFileToByteArray(file))))
    } finally {
      file.delete()
    }
  }

  private def writeMsdArchive(file: File, service: ModelVersionedService) {
    // Point the WSDL endpoint address at this server's web service URL
    val regex = """:address location=".+/ws/""".r
    // Only the first match is replaced. Because .+ is greedy within a line, the match runs up to
    // the last "/ws/" on that line.
    val newWsdl = regex.replaceFirstIn(service.getWsdl, ":address location=\"" + urlProvider.getWebserviceHandlerURLFromConfiguration)

    // Four entries are written in a fixed order, each as UTF-8 text.
    val stream = new ZipOutputStream(new FileOutputStream(file))
    try {
    stream.putNextEntry(new ZipEntry("wsdl.wsdl"))
    stream.write(newWsdl.getBytes("UTF-8"))
    stream.closeEntry()
    stream.putNextEntry(new ZipEntry("metadata.json"))
    stream.write(service.getMciFile.getBytes("UTF-8"))
    stream.closeEntry()
    stream.putNextEntry(new ZipEntry("domainmodel.json"))
    stream.write(service.getDomainModelJsonString.getBytes("UTF-8"))
    stream.closeEntry()
    stream.putNextEntry(new ZipEntry("version.json"))
    stream.write(service.getMsdVersionJsonString.getBytes("UTF-8"))
    stream.closeEntry()
    } finally {
      // Closing writes the zip's central directory, so the archive is complete only after this
      // returns, before execute reads the file.
      stream.close()
    }
  }
}
