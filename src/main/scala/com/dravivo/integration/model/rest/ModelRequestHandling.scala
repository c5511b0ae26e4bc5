package com.dravivo.integration.model.rest

import com.dravivo.modelstorage.ModelElement

/**
 * How an interactive REST operation builds the content of its request.
 */
trait ModelRequestHandling extends ModelElement
