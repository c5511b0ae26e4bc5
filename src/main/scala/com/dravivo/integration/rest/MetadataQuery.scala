/*
 * Declares MetadataQuery, a RestQuery with no members of its own.
 */
package com.dravivo.integration.rest

class MetadataQuery extends RestQuery
