package com.dravivo.integration.model.microflows

import com.dravivo.modelstorage.ModelElement

/**
 * How an action builds the content of its request.
 */
trait ModelRequestHandling extends ModelElement
