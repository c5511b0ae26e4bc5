package com.dravivo.integration.rest.odata.representation

import java.text.SimpleDateFormat
import java.util.Date

import com.dravivo.basis.value.PrimitiveValue
import com.dravivo.core.objectmanagement.member.DravivoObjectReference
import com.dravivo.datastorage.Row
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.rest.{ModelPublishedODataService, ModelPublishedRestResource}
import com.dravivo.integration.model.webservices.ModelDataAssociation
import com.dravivo.integration.rest.{ODataException, ODataUtil}
import com.dravivo.integration.rest.query.{Expand, ODataQuery}
import com.dravivo.integration.util.AutoCloseableUtil.using
import com.dravivo.integration.util.CastExtensions._
import com.dravivo.integration.util.DravivoObjectUtil._
import com.dravivo.integration.util.DravivoValueUtil._
import com.dravivo.shared.util.DateUtils
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation.{AssociationOwner, AssociationType}
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive.PrimitiveType
import com.dravivo.systemwideinterfaces.core.meta.{IMetaAssociation, IMetaObject, IMetaPrimitive}
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}
import com.dravivo.util.timezone.TimeZoneUtil

import scala.jdk.CollectionConverters._
import scala.collection.mutable

class Representation(integration: InternalIntegration,
                     service: ModelPublishedODataService,
                     context: IContext,
                     dataQuery: ODataQuery,
                     baseServiceUri: String) {
	// Produce a single OData entry from a row in the DB
	def entry(resource: ModelPublishedRestResource, row: Row, selection: List[String] = dataQuery.selection, expand: Expand = dataQuery.expand): Entry = {
		val entity = integration.core.getMetaObject(resource.getDataEntity.getEntity)

		val requiredMetaPrimitives = ODataUtil.getFilteredMetaPrimitives(entity, resource, selection, context)

		// File contents and virtual attributes cannot be read from a Row,
		// so in that case the full dravivo object is fetched instead
		val hasFileDocumentContentsAttribute = entity.isFileDocument && requiredMetaPrimitives.exists(x => x.getName == "Contents")
		val needsMxObjectInstance = hasFileDocumentContentsAttribute || requiredMetaPrimitives.exists(x => x.isVirtual)
		// Every accessor below branches on this Either, so Row and object handling must stay
		// consistent for each member.
		val source = if (needsMxObjectInstance) {
			Right(integration.dataStorageConverters.asDravivoObject(context, row))
		} else {
			Left(row)
		}

		val id = getId(source)
		val entryPath = resource.getPath + "(" + id + ")"
		val updatedDateString = handleDravivoDateTimeContent(getChangeDate(resource, source))
		// Links always read associations from the Row, even when source holds the fetched object.
		val link = links(entryPath, resource, entity, selection, expand, row)
		val property = properties(resource, entity, selection, source)

		Entry(
			baseServiceUri + resource.getPath + "(" + id + ")",
			resource.getQualifiedName,
			updatedDateString,
			link,
			property
		)
	}

	// Produce an OData feed (a list of entries) from list of rows
	// If the result set is limited by max number of results, we want to show a next page link
	// If the uri limits the result set in the number of returned results, we want to show the total
	// available number of results
	def feed(resource: ModelPublishedRestResource, href: String, rowIterator: Iterator[Row], inlineCount: Option[Long], nextPageInfo: Option[(String, Long)], selection: List[String] = dataQuery.selection, expand: Expand = dataQuery.expand) = {
		val updatedDateString = handleDravivoDateTimeContent(integration.getNewDate)

		// The mapping is lazy, so each row becomes an entry only when the Feed is consumed. The
		// iterator can be traversed once, and errors such as a disallowed null surface during
		// serialization.
		val rows = rowIterator map {
			row => entry(resource, row, selection, expand)
		}

		Feed(
			inlineCount,
			baseServiceUri + href,
			resource.getPath,
			href,
			updatedDateString,
			rows,
			nextPageInfo
		)
	}

	private def getAssociations(resource: ModelPublishedRestResource, entity: IMetaObject, selection: List[String]): Seq[(ModelDataAssociation, Any)] = {
		// Whether the entity is the parent side of the association
		def isParentOf(metaAssociation: IMetaAssociation) = Option(entity.getMetaAssociationParent(metaAssociation.getName)).isDefined

		// With associations unpublished, no links are produced. getProperties exposes the
		// associations as ID properties instead.
		if (service.getPublishAssociations) {
			val associations = ODataUtil.getDataAssociations(entity, resource, selection, context)

			associations collect {
				// An association where this entity is the parent side is kept only with metadata
				// access. The others are always kept.
				case (dataAssociation, metaAssociation) if !isParentOf(metaAssociation) || metaAssociation.hasMetaDataAccess(context) =>
					// Determine the kind of feed
					val feedType = (metaAssociation.getType, metaAssociation.getOwner) match {
						case (AssociationType.REFERENCE, AssociationOwner.BOTH) => FeedType.Entry
						case (AssociationType.REFERENCE, AssociationOwner.DEFAULT) if isParentOf(metaAssociation) => FeedType.Entry
						case _ => FeedType.Feed
					}

					(
						dataAssociation,
						feedType
					)
			}
		} else {
			List()
		}
	}

	private def getProperties(resource: ModelPublishedRestResource, entity: IMetaObject, selection: List[String], source: Either[Row,IDravivoObject]): Iterator[(String, String, Option[String])] = {
		val result = mutable.ListBuffer[(String, String, Option[String])]()

		// Special case for "Id": may end up in the result even though it's not an attribute
		if (ODataUtil.hasFilteredIdMetaPrimitive(dataQuery.copy(resource = resource, selection = selection))) {
			// Id is added before all attributes, so it is always the first property when selected.
			result += ((
				ODataUtil.getExposedIdAttributeName(resource),
				"Edm.Int64",
				Some(getId(source).toString)
			))
		}

		val metaPrimitives = ODataUtil.getFilteredMetaPrimitives(entity, resource, selection, context)

		// Select the attributes from the entity
		metaPrimitives foreach { metaPrimitive =>
			if (hasReadAccess(metaPrimitive.getName, source)) {
				val exposedName = ODataUtil.getExposedName(resource, metaPrimitive)
				val edmType = getEdmType(metaPrimitive)
				val content = getContentAsString(metaPrimitive.getName, source)

				result += ((exposedName, edmType, content))
			}
		}

		// Without published associations, associations are exposed as ID properties
		if (!service.getPublishAssociations) {
			val associations = ODataUtil.getDataAssociations(entity, resource, selection, context)

			// Select the associations from the entity
			associations foreach { case (dataAssociation, metaAssociation) =>
				if (hasReadAccess(metaAssociation.getName, source)) {
					val value = getAssociationIdAsString(metaAssociation.getName, source)

					// Association IDs are exposed as Edm.Int64. The value is None when nothing is
					// referenced, and then it must be nillable.
					result += (( dataAssociation.getExposedName, "Edm.Int64", value ))
				}
			}
		}

		result.iterator
	}

	// Put all attributes and (inlined) associations in a list of properties
	private def properties(resource: ModelPublishedRestResource,
	                       entity: IMetaObject,
	                       selection: List[String],
	                       source: Either[Row,IDravivoObject]) = {
		getProperties(resource, entity, selection, source) map {
			case (name, edmType, Some(value)) =>
				// if the value is not null, set it
				Property(
					edmType = edmType,
					value = Some(value),
					label = name
				)

			case (name, edmType, None) if elementIsNillable(resource, name) =>
				// if the value is null and we can publish nulls, do so
				Property(
					edmType = edmType,
					value = None,
					label = name
				)

			// Because getProperties returns an iterator and this map is lazy, this exception is
			// thrown while the entry is being written, not when properties() is called.
			case (name, _, _) =>
				// if the value is null and we're not allowed to publish nulls, throw an error
				throw new DravivoRuntimeException(s"Value for attribute '$name' is null but this is not allowed.")
		}
	}

	private def getAssociationIdAsString(associationName: String, source: Either[Row,IDravivoObject]): Option[String] = {
		source match {
			case Left(row) =>
				row(associationName).as[List[Row]].map(_.head(0).asInstanceOf[Long].toString)
			case Right(dravivoObject) =>
				Option(dravivoObject.getMember(context, associationName).asInstanceOf[DravivoObjectReference].getValue(context)).map(_.toLong.toString)
		}
	}

	private def getContentAsString(memberName: String, source: Either[Row,IDravivoObject]): Option[String] = {
		def mkString(primitiveValue: Option[PrimitiveValue]): Option[String] = {
			// The primitive value is closed when the block ends, so the string must be built
			// inside it.
			using(primitiveValue) { primitive =>
				primitive.map(_.mkString)
			}
		}

		source match {
			case Left(row) =>
				mkString(PrimitiveValue(row(memberName)))

			case Right(dravivoObject) =>
				mkString(dravivoObject.getContent(integration.core, context, dravivoObject.getMember(context, memberName)))
		}
	}

	// Put all association references in a list of links
	private def links(parentPath: String,
	                  resource: ModelPublishedRestResource,
	                  entity: IMetaObject,
	                  selection: List[String],
	                  expand: Expand,
	                  row: Row) = {

		getAssociations(resource, entity, selection) collect {
			// Only associations the row has read rights for
			case (dataAssociation, feedType) if row.hasReadRights(dataAssociation.getAssociation) =>
				val exposedName = dataAssociation.getExposedName
				val rel = "http://schemas.microsoft.com/ado/2007/08/dataservices/related/" + exposedName
				// FeedType's toString gives the Value name, so this ends in "type=feed" or
				// "type=entry".
				val contentType = "application/atom+xml;type=" + feedType
				val href = parentPath + "/" + exposedName
				// If there are any steps in the expand query for this type of association, let's use them to expand
				val inline = expand.steps.collectFirst {
					case (association, restResource, expandFurther) if association == dataAssociation =>
						// With path "M.Assoc/M.Target/", the selection item
						// "M.Assoc/M.Target/Name" becomes "Name" for the nested resource. Items
						// without that prefix are dropped.
						val path = association.getAssociation + "/" + association.getEntity + "/"
						val subSelection = selection.collect {
							case attribute if attribute.startsWith(path) => attribute.drop(path.length)
						}

						// An inline is produced only when the association value is a list with at
						// least one row of restResource's entity. Otherwise there is no inline.
						Option(row(dataAssociation.getAssociation)) collect {
							case rows: List[Row] => rows
						} map {
							rows => (rows, rows.filter(_.entityName == restResource.getDataEntity.getEntity))
						} withFilter {
							case (rows, entityRows) => entityRows.nonEmpty
						} map {
							case (rows, entityRows) =>
								// Only produce inlined feed/entry if there were any entityRows
								if (feedType == FeedType.Feed) {
									Left(feed(
										resource = restResource,
										href = href,
										rowIterator = entityRows.iterator,
										inlineCount = None,
										nextPageInfo = None,
										selection = subSelection,
										expand = expandFurther)
									)
								} else {
									// An entry-typed association inlines only the first matching
									// row.
									Right(entry(restResource, entityRows.head, subSelection, expandFurther))
								}
						}
				} flatten

				Link(rel, Some(contentType), Some(exposedName), href, inline)
		} iterator
	}

	private def elementIsNillable(resource: ModelPublishedRestResource, memberName: String): Boolean = {
		// Names not found among the child members, or not marked nillable, count as non-nillable.
		val nillableMember = resource.getDataEntity.getChildMembers.asScala.find(dataMember => {
			dataMember.getExposedName == memberName && dataMember.getIsNillable
		})

		nillableMember.isDefined
	}

	private def getChangeDate(resource: ModelPublishedRestResource, source: Either[Row,IDravivoObject]): Option[Date] = {
		// A missing or unreadable change date falls back to the epoch in
		// handleDravivoDateTimeContent.
		if (resource.getHasChangedDate) {
			if (hasReadAccess("changedDate", source)) {
				source match {
					case Left(row) => row("changedDate").as[Date]
					case Right(mxObject) => Option(mxObject.getChangedDate(context))
				}
			} else {
				None
			}
		} else {
			None
		}
	}

	private def getId(source: Either[Row,IDravivoObject]): Long = {
		source match {
			case Left(row) => row.primaryKey
			case Right(dravivoObject) => dravivoObject.getId.toLong
		}
	}

	private def hasReadAccess(memberName: String, source: Either[Row,IDravivoObject]): Boolean = {
		source match {
			case Left(row) => row.hasReadRights(memberName)
			case Right(dravivoObject) => dravivoObject.getMember(context, memberName).hasReadAccess(context)
		}
	}
	
	private def getEdmType(metaPrimitive: IMetaPrimitive): String = {
		val edmType = metaPrimitive.getType match {
			case PrimitiveType.AutoNumber   => "Edm.Int64"
			case PrimitiveType.Binary       => "Edm.Binary"
			case PrimitiveType.Boolean      => "Edm.Boolean"
			case PrimitiveType.DateTime     => "Edm.DateTimeOffset"
			case PrimitiveType.Decimal      => "Edm.Decimal"
			case PrimitiveType.Enum         => "Edm.String"
			case PrimitiveType.HashString   => "Edm.String"
			case PrimitiveType.Integer      => "Edm.Int64"
			case PrimitiveType.Long         => "Edm.Int64"
			case PrimitiveType.String       => "Edm.String"
			// Any unmapped primitive type fails the whole response with status 500.
			case x                          => throw ODataException(500, "Unsupported dravivo type for serialization: '" + x + "'")
		}
		
		edmType
	}

	private def handleDravivoDateTimeContent(date: Option[Date]): String = {
		date match {
			case Some(d) => handleDravivoDateTimeContent(d)
			// A missing date is written as the Unix epoch, never left empty.
			case _ => handleDravivoDateTimeContent(new Date(0))
		}
	}

	private def handleDravivoDateTimeContent(date: Date): String = {
		val dateFormatString = DateUtils.YYYY_MM_DD_T_HH_MM_SS_SSS_Z
		// SimpleDateFormat is not thread-safe, so a fresh instance per call avoids sharing one
		// across requests.
		val format = new SimpleDateFormat(dateFormatString)
		format.setTimeZone(TimeZoneUtil.getUTCTimeZone)

		format.format(date)
	}

	private object FeedType extends Enumeration {
		type FeedType = Value
		val Feed: FeedType = Value("feed")
		val Entry: FeedType = Value("entry")
	}
}
