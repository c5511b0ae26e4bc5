// Host stand-in: whether an action commits the objects it makes (see README, "Host stand-in").
package com.dravivo.model.microflows;

public enum ModelCommitEnum { YES, YESWITHOUTEVENTS, NO }
