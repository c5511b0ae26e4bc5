package com.dravivo.integration.rest

/**
 * These classes represent parsed REST GET queries
 */
abstract class RestQuery
