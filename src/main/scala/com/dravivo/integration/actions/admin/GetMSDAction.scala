/*
 * Admin action that packages one published service version as a Base64-encoded zip archive.
 * execute reads service_name and version from the parameters, looks them up in the integration's
 * published services and fails with an AdminException coded 2 or 3 when either is unknown.
 * buildMSD writes the WSDL, with its address pointed at the configured handler URL, and four JSON
 * documents into a temporary zip file, which execute then reads back, encodes and deletes.
 */
package com.dravivo.integration.actions.admin

import java.io.File
import com.dravivo.m2ee.api.{AdminException, AdminAction}
import org.json.JSONObject
import com.dravivo.integration.Integration
import org.apache.commons.io.FileUtils
import org.apache.commons.codec.binary.Base64
import java.util.zip.{ZipEntry, ZipOutputStream}
import java.io.FileOutputStream
import com.dravivo.integration.webservices.publish.PublishedWebserviceModule
import com.dravivo.integration.model.webservices.ModelVersionedService

class GetMSDAction(integration: Integration, webServiceModule: PublishedWebserviceModule) extends AdminAction {
	setName("get_msd")

	val ERR_UNKNOWN_SERVICE = 2
	val ERR_UNKNOWN_VERSION = 3

	override def execute(params: JSONObject) = {
		val serviceName = params.getString("service_name")
		val version = params.getInt("version")

		val servicesByVersion = integration.getPublishedServices.get(serviceName)
		// require evaluates its message argument only when the condition is false, so the throw
		// inside it raises the AdminException in place of require's usual
		// IllegalArgumentException.
		require(servicesByVersion != null, throw new AdminException(
			"Unknown service '%s'".format(serviceName), ERR_UNKNOWN_SERVICE))

		val service: ModelVersionedService = servicesByVersion.get(version)
		require(service != null, throw new AdminException(
			"Unknown version '%s' for service '%s'".format(version, serviceName), ERR_UNKNOWN_VERSION))

		// The archive is built on disk, and the finally block deletes the temp file whether
		// building or encoding succeeds or throws.
		val msdFile = File.createTempFile("msd", "msd")

		try {
			buildMSD(msdFile, service)
			new JSONObject()
				.put("msd", new String(Base64.encodeBase64(FileUtils.readFileToByteArray(msdFile))))
		} finally {
			msdFile.delete()
		}
	}

	private def buildMSD(msdFile: File, service: ModelVersionedService) {
		// point the WSDL's service address at this runtime's webservice handler
		val pattern = ":address location=\".+/ws/".r
		val actualLocation = webServiceModule.getWebserviceHandlerURLFromConfiguration
		val wsdlWithActualLocation = pattern.replaceFirstIn(service.getWsdl, ":address location=\"" + actualLocation)

		// assemble zip file
		val msd = new ZipOutputStream(new FileOutputStream(msdFile))
		try {
		msd.putNextEntry(new ZipEntry("wsdl.wsdl"))
		msd.write(wsdlWithActualLocation.getBytes("UTF-8"))
		msd.closeEntry()
		msd.putNextEntry(new ZipEntry("metadata.json"))
		msd.write(service.getMciFile.getBytes("UTF-8"))
		msd.closeEntry()
		msd.putNextEntry(new ZipEntry("domainmodel.json"))
		msd.write(service.getDomainModelJsonString.getBytes("UTF-8"))
		msd.closeEntry()
		msd.putNextEntry(new ZipEntry("enumerations.json"))
		msd.write(service.getEnumerationsJsonString.getBytes("UTF-8"))
		msd.closeEntry()
		msd.putNextEntry(new ZipEntry("version.json"))
		msd.write(service.getMsdVersionJsonString.getBytes("UTF-8"))
		msd.closeEntry()
		} finally {
		msd.close()
		}
	}

}
