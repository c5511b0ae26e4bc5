// Host stand-in: the data storage's value converters, a service the integration's components are
// given (see README, "Host stand-in").
package com.dravivo.datastorage.utils

class Converters
