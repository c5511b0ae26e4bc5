/*
 * Shared base that takes a name and a flag but keeps neither.
 */
package com.dravivo

class ImportMappingBase(name: String, enabled: Boolean)
