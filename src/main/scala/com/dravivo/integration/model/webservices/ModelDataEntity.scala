package com.dravivo.integration.model.webservices

import java.util

/**
 * The data members of one published object (a parameter's or an operation's result).
 */
case class ModelDataEntity(getChildMembers: util.List[ModelDataMember])
