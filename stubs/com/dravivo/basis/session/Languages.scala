// Host stand-in: the app's languages (see README, "Host stand-in").
package com.dravivo.basis.session

class Languages(val default: String)
