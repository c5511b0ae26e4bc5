package com.dravivo

/**
  * Base class of import mapping items
  */
class ImportItem(name: String,
                 enabled: Boolean) {
}
