// Host stand-in: the app's security settings (see README, "Host stand-in"); read from the
// "securityLevel" of the app model's "security" part (CheckEverything when absent).
package com.dravivo.model.security

class ModelProjectSecurity(val securityLevel: ModelSecurityLevel)
