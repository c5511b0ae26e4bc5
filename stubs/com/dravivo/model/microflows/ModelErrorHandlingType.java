// Host stand-in: how a microflow action's error is handled (see README, "Host stand-in").
package com.dravivo.model.microflows;

public enum ModelErrorHandlingType { Rollback, Custom, CustomWithoutRollback, Continue }
