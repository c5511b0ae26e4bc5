// Host stand-in: the security level of the app (see README, "Host stand-in").
package com.dravivo.model.security;

public enum ModelSecurityLevel { CHECKNOTHING, CHECKFORMSANDMICROFLOWS, CHECKEVERYTHING }
