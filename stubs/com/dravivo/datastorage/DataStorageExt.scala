// Host stand-in: the data storage service the integration's components are given (see README,
// "Host stand-in").
package com.dravivo.datastorage

class DataStorageExt
