// Host stand-in: the content of a file document is missing from the file storage (see README, "Host stand-in").
package com.dravivo.storage

class FileNotFoundInStorageException(message: String) extends RuntimeException(message)
