/*
 * Builds platform objects from mapped XML elements while a SAX parse runs, and keeps a stack of
 * ObjectImportInfo entries that mirrors the nesting of the open object elements. startElement
 * pushes an entry that has no object yet. endObjectElement pops it, parses the element's text, and
 * resolves the object through the default action (create, find or custom microflow) or, failing
 * that, the backup action. It then copies the collected values into attributes and links the
 * object to the entry below it through the mapped association. Created and changed objects go to a
 * shared ObjectStorer, which commits them in batches; finish must be called after the last element
 * to commit the rest.
 */
package com.dravivo.integration.xmlimporter.handlers;

import com.google.common.collect.Maps;
import com.dravivo.core.CoreException;
import com.dravivo.core.component.ICore;
import com.dravivo.core.objectmanagement.DravivoObject;
import com.dravivo.core.objectmanagement.SecurityRuntimeException;
import com.dravivo.core.objectmanagement.member.DravivoObjectReferenceSet;
import com.dravivo.core.util.DataType;
import com.dravivo.integration.internal.InternalIntegration;
import com.dravivo.integration.model.importmappings.ModelObjectHandlingEnum;
import com.dravivo.integration.xmlimporter.mapping.ObjectElement;
import com.dravivo.integration.xmlimporter.mapping.ValueElement;
import com.dravivo.logging.ILogNode;
import com.dravivo.modules.microflowengine.microflow.CustomReturnType;
import com.dravivo.modules.microflowengine.microflow.Error_Rollbacked;
import com.dravivo.systemwideinterfaces.DravivoException;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.core.DataValidationRuntimeException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDataType;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember;
import com.dravivo.systemwideinterfaces.core.UserException;
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation;

import java.util.Date;
import java.util.Map;
import java.util.Stack;

import org.xml.sax.SAXException;

/**
 * Handles the processing of XML elements to Dravivo objects. When elements start, this class takes care of adding and
 * removing ObjectImportInfo objects to temporary storage. When elements end, this will check if it is configured to
 * store that element in a Dravivo object and if such object exists in storage. Also, the filled Dravivo objects are kept
 * track of for storage during the import and linked to Dravivo objects in memory.
 */
public class ObjectHandler {

    private final ILogNode logger;
    private final IContext context;
    /**
     * Keys in an element's microflow parameter mapping that stand for the parent's object and for
     * the mapping parameter rather than for an XML element path; getObjectFromMicroflow checks the
     * mapping for both.
     */
    private final static String PARENT_PARAMETER_NAME = "(parent)";
    private final static String PARAMETER_PARAMETER_NAME = "(parameter)";
    private final boolean useValidation;
    private final boolean useTransaction;

    private final ObjectStorer objectStorer;
    /**
     * One entry per open object element: the top is the innermost element and the entry just
     * beneath it is its parent.
     */
    private final Stack<ObjectImportInfo> objectImportInfoStack = new Stack<ObjectImportInfo>();
    private final IDravivoObject mappingParameter;
    /**
     * Written only by startElement, and only for mappings that use the parent parameter; otherwise
     * it keeps the last value written, and getObjectFromMicroflow passes whatever it holds.
     */
    private IDravivoObject parentObjectParameter;
    private final ICore core;
    private InternalIntegration integration;

    public ObjectHandler(InternalIntegration integration, final IContext context, final IDravivoObject mappingParameter, final boolean useTransaction,
            final boolean useValidation, final ILogNode logger) {
        this.integration = integration;
        this.logger = logger;
        this.core = integration.core();
        this.useTransaction = useTransaction;
        this.context = context;
        this.mappingParameter = mappingParameter;
        this.useValidation = useValidation;

        // The storer shares this handler's context and logger, and every created or changed object
        // is registered with it by XML path.
        this.objectStorer = new ObjectStorer(integration, context, logger);
    }

    /**
     * When a new tag starts of which we need to create a Dravivo object, that tag belongs to a previously created Dravivo
     * object. This method does the book keeping needed for that.
     */
    public void startElement(final ObjectElement objectMappingElement) {
        // Pushes an entry with no object and the flag true; endObjectElement later treats an entry
        // whose isTemporary is true as not yet resolved.
        objectImportInfoStack.push(new ObjectImportInfo(integration, null, true, objectMappingElement));

        // Only bother looking for the parent if we need to call a microflow.
        if (objectMappingElement.microflowParamMapping().keySet().contains(PARENT_PARAMETER_NAME)) {
            // The new entry sits at size - 1, so its parent sits at size - 2; with three entries
            // on the stack that is index 1.
            ObjectImportInfo parent = objectImportInfoStack.get(objectImportInfoStack.size() - 2);
            if (parent != null) {
                // The parent's object can itself be null when it could not be found or created, in
                // which case the microflow receives null.
                parentObjectParameter = parent.dravivoObject();
            }
        }
    }

    /**
     * When we get to the end of a tag, this either stores the value that was hiding within it (if it was a value) or
     * retrieves the object that was retrieved using the information that was gathered in startElement.
     */
    public ObjectImportInfo endObjectElement(final String xmlPath, ObjectImportInfo lastObjectImport,
            final ObjectElement objectMappingElement, final String elementValue, final boolean skipElement) throws SAXException {

        // Removes this element's own entry so the parent is now on top; the pop happens even for
        // skipped elements, which keeps the stack in step with startElement.
        objectImportInfoStack.pop();

        if (!skipElement && lastObjectImport != null) {
            try {
                // Only when the mapping routes the element's text content to an attribute; the
                // value is added before resolving, so it can be used to find the object or be
                // copied into it.
                if (objectMappingElement.contentsValueElement() != null) {
                    lastObjectImport.parseAndAddElementValue(context, xmlPath, elementValue, useValidation,
                            useTransaction);
                }

                if (lastObjectImport.isTemporary()) {
                    // The entry goes back on the stack while resolving, so the parent sits at size - 2.
                    objectImportInfoStack.push(lastObjectImport);
                    // The finally block pops again even when resolution throws, so a failed lookup
                    // never leaves the extra entry on the stack.
                    try {
                        // Replaces the temporary entry with a non-temporary one that holds the
                        // found or created object, or null when none was obtained.
                        lastObjectImport = getObjectImportInfo(lastObjectImport);
                    } finally {
                        objectImportInfoStack.pop();
                    }
                } else if (lastObjectImport.dravivoObject() != null) {
                    // An entry that is already resolved only gets its collected values copied in
                    // again.
                    setAttributeValues(lastObjectImport, lastObjectImport.dravivoObject());
                }

                // Runs after the pop, so the stack top is now the parent entry that this object is
                // linked to.
                setAssociationValues(lastObjectImport, objectMappingElement);
                // Lets the storer commit pending work at this point; what triggers a commit is
                // decided inside ObjectStorer.
                objectStorer.possiblyCommitBatches(xmlPath);
                return lastObjectImport;
            } catch (final DravivoException ex) {
                // Wrapping the checked platform exception in a SAXException lets it leave the
                // parser callback.
                throw new SAXException("Error committing object", ex);
            }
        }
        return null;
    }

    /**
     * Sets an association between the last object to the last of the first parent we can find that has an associated
     * object now (whether that may be one that we found now or one that was found in a previous iteration).
     */
    private void setAssociationValues(final ObjectImportInfo lastObjectImport,
            final ObjectElement ObjectMappingElement) {
        final String associationName = ObjectMappingElement.associationName();
        // If we need to fill an association and this object actually has a Dravivo object attached to it, we continue.
        if (associationName != null && !associationName.isEmpty() && lastObjectImport.dravivoObject() != null) {
            // An empty stack after the pop means the element was top-level; its only possible
            // parent is then the mapping parameter, wrapped as a resolved entry with no element.
            boolean topLevelObject = objectImportInfoStack.size() == 0;
            ObjectImportInfo parentImportInfo = null;
            if (topLevelObject) {
                if (mappingParameter != null) {
                    parentImportInfo = new ObjectImportInfo(integration, mappingParameter, false, null);
                }
            } else {
                parentImportInfo = objectImportInfoStack.peek();
            }
            if (parentImportInfo != null && parentImportInfo.dravivoObject() != null) {
                IMetaAssociation association = integration.core().getMetaAssociation(associationName);

                // A REFERENCE association holds a single id and is set with setValue; any other
                // type is treated as a reference set whose member is cast and extended with
                // addValue.
                if (association.getType() == IMetaAssociation.AssociationType.REFERENCE) {

                    // Decides which side holds the member: if isSubClassOf(association parent,
                    // child type) is true, the child stores the parent's id, otherwise the parent
                    // stores the child's id.
                    if (core.isSubClassOf(association.getParent().getName(),
                            lastObjectImport.dravivoObject().getType())) {
                        lastObjectImport.dravivoObject().setValue(context, association.getName(),
                                parentImportInfo.dravivoObject().getId());
                    } else {
                        parentImportInfo.dravivoObject().setValue(context, association.getName(),
                                lastObjectImport.dravivoObject().getId());
                    }
                } else {
                    if (core.isSubClassOf(association.getParent().getName(),
                            lastObjectImport.dravivoObject().getType())) {
                        final DravivoObjectReferenceSet objectsForParent = (DravivoObjectReferenceSet) lastObjectImport
                                .dravivoObject().getMember(context, association.getName());
                        objectsForParent.addValue(context, parentImportInfo.dravivoObject().getId());
                    } else {
                        final DravivoObjectReferenceSet objectsForParent = (DravivoObjectReferenceSet) parentImportInfo
                                .dravivoObject().getMember(context, association.getName());
                        objectsForParent.addValue(context, lastObjectImport.dravivoObject().getId());
                    }
                }
                // A nested parent was already registered by its own default or backup action, but
                // the mapping parameter was not, so it is registered here under an empty path and
                // only if linking changed it.
                if (topLevelObject && parentImportInfo.dravivoObject().getChangedMembers(context).size() > 0) {
                    objectStorer.addToChangedObjects("", parentImportInfo.dravivoObject());
                }
            }
        }
    }

    /**
     * Returns an ObjectImportInfo for a new object, based on the current objectMappingElement.
     */
    public ObjectImportInfo getObjectImportInfo(final ObjectImportInfo objectInfo) throws DravivoException,
            SAXException {
        final ObjectElement element = objectInfo.element();
        ObjectImportInfo parentInfo = null;
        // Called while the entry being resolved is back on the stack, so the parent is at size -
        // 2; a size of 1 means top-level, with no parent.
        if (objectImportInfoStack.size() > 1) {
            parentInfo = objectImportInfoStack.elementAt(objectImportInfoStack.size() - 2);
        }

        if (parentInfo != null && parentInfo.dravivoObject() == null) {
            // The parent already couldn't be found or created, so we shouldn't bother trying to find or create
            // something on this level that belongs to that parent.
            return new ObjectImportInfo(integration, null, false, element);
        }

        IDravivoObject dravivoObject = getObjectViaDefaultAction(objectInfo);

        // CREATE always returns a new object, so the backup action only runs after a FIND or
        // CUSTOM that came back empty.
        if (dravivoObject == null && element.objectHandling() != ModelObjectHandlingEnum.CREATE) {
            dravivoObject = getObjectViaBackupAction(element);
        }

        if (dravivoObject != null) {
            // The values gathered on the unresolved entry are copied onto the object before it is
            // wrapped in the new entry.
            setAttributeValues(objectInfo, dravivoObject);
        }

        // The object may be null; child elements then see a parent without an object and skip
        // resolution.
        return new ObjectImportInfo(integration, dravivoObject, false, element);
    }

    private void setAttributeValues(ObjectImportInfo objectImportInfo, IDravivoObject dravivoObject) throws SAXException {
        for (Map.Entry entry : objectImportInfo.element().valueElementsByXmlPath().entrySet()) {
            String xmlPath = (String) entry.getKey();
            String attribute = ((ValueElement) entry.getValue()).connectedTo();
            // Values that are mapped to no attribute, or whose XML element never appeared, leave
            // the attribute untouched; an element that appeared with a null value clears it in
            // setMemberValue.
            if (!attribute.isEmpty() && objectImportInfo.containsElementValue(xmlPath)) {
                Object value = objectImportInfo.getElementValue(xmlPath);
                final IDravivoObjectMember<? extends Object> attributeMember = dravivoObject.getMember(context,
                        attribute);
                try {
                    setMemberValue(dravivoObject, attributeMember, value);
                } catch (final DataValidationRuntimeException ex) {
                    throw new SAXException("Data validation failed for attribute '" + dravivoObject.getType() + "."
                            + attribute + "'", ex);
                } catch (final SecurityRuntimeException e) {
                    logger.warn(e.getMessage(), e);
                    throw new SAXException(new UserException(UserException.ExceptionCategory.Security,
                            "Executing action failed for security reasons."));
                } catch (RuntimeException e) {
                    String errorString = String
                            .format("A problem occurred parsing attribute '%s' of object of type '%s'. The value was '%s'. This isn't allowed by the schema.",
                                    attribute, dravivoObject.getType(), value);
                    logger.warn(errorString, e);
                    throw new SAXException(new UserException(UserException.ExceptionCategory.Custom, errorString, e));
                }
            }
        }
        // When the entity keeps a changed date, it is set to the current time through a sudo clone
        // of the context.
        if (dravivoObject.hasChangedDateAttribute()) {
            ((DravivoObject) dravivoObject).setChangedDate(context.createSudoClone(), new Date());
        }
    }

    private void setMemberValue(IDravivoObject dravivoObject, IDravivoObjectMember<? extends Object> attributeMember, Object value)
            throws SAXException {

        if (value == null) {
            attributeMember.setValue(context, null);
        } else {

            // The DataType is resolved from the component, the entity type and the member name, so
            // the raw string is parsed according to the attribute's declared type.
            DataType dataType = new DataType(integration.component(), dravivoObject.getType(),
                    attributeMember.getName());

            value = RawDataHandler.parseValueFromString(dataType, value, useValidation);
            dravivoObject.setValue(context, attributeMember.getName(), value);

        }
    }

    private IDravivoObject getObjectViaDefaultAction(final ObjectImportInfo objectInfo) throws SAXException,
            DravivoException, CoreException {
        final ObjectElement element = objectInfo.element();
        final String xmlPath = element.xmlPath();
        IDravivoObject dravivoObject;
        // CREATE and a CUSTOM result in the INSTANTIATED state are registered as created; a FIND
        // hit and any other CUSTOM result are registered as changed, each under the element's XML
        // path.
        switch (element.objectHandling()) {
        case CREATE:
            dravivoObject = core.instantiate(context, element.entityName());

            objectStorer.addToCreatedObjects(xmlPath, dravivoObject);
            break;
        case FIND:
            // A new finder is built on each lookup and is given the same storer this handler
            // registers objects with.
            final ObjectFinder objectFinder = new ObjectFinder(integration, context, objectStorer, logger);
            dravivoObject = objectFinder.find(objectInfo);

            if (dravivoObject != null) {
                objectStorer.addToChangedObjects(xmlPath, dravivoObject);
            }
            break;
        case CUSTOM:
            dravivoObject = getObjectFromMicroflow(objectInfo);

            if (dravivoObject != null) {
                if (dravivoObject.getState() == IDravivoObject.ObjectState.INSTANTIATED) {
                    objectStorer.addToCreatedObjects(xmlPath, dravivoObject);
                } else {
                    objectStorer.addToChangedObjects(xmlPath, dravivoObject);
                }
            }
            break;
        default:
            throw new DravivoRuntimeException("Unsupported object handling type '" + element.objectHandling() + "'");
        }
        return dravivoObject;
    }

    /**
     * Runs the microflowName microflow with parameters out of the paramMapping.
     */
    private IDravivoObject getObjectFromMicroflow(final ObjectImportInfo objectInfo) throws SAXException {
        final ObjectElement element = objectInfo.element();
        final String microflowName = element.microflowName();
        // An empty microflow name yields null, which lets endObjectElement fall through to the
        // backup action.
        if (microflowName.isEmpty()) {
            return null;
        }
        if (logger.isTraceEnabled()) {
            logger.trace("Custom object action executing microflow '" + microflowName + "' now.");
        }

        // Mapping keys are XML element paths or one of the two special names, and values are
        // microflow parameter names; each string value is parsed to the microflow's declared input
        // type.
        Map<String, Object> microflowParameters = Maps.newHashMap();
        for (Map.Entry entry : element.microflowParamMapping().entrySet()) {
            final String paramElementName = (String) entry.getKey();
            final String paramMicroflowName = (String) entry.getValue();

            Object paramValue = null;

            if (paramElementName.equals(PARAMETER_PARAMETER_NAME)) {
                paramValue = mappingParameter;
            } else if (paramElementName.equals(PARENT_PARAMETER_NAME)) {
                paramValue = parentObjectParameter;
            } else {
                paramValue = objectInfo.getElementValue(paramElementName);
                if (paramValue != null) {
                    final IDataType inputDataType = core.getInputParameters(microflowName).get(paramMicroflowName);

                    paramValue = RawDataHandler.parseValueFromString(inputDataType, paramValue, useValidation);
                } else {
                    logger.debug("Missing XML element '" + entry.getKey() + "' for parameter '" + paramMicroflowName
                            + "' of microflow '" + microflowName + "'");
                }
            }
            // Parameters whose element was absent are still passed, with the value null.
            microflowParameters.put(paramMicroflowName, paramValue);
        }

        /*
         * Execute the microflow.
         */
        Object returnObject = null;
        try {
            // A CoreException is only logged, so returnObject stays null and the backup action
            // decides what happens next.
            returnObject = core.execute(context, microflowName, useTransaction, microflowParameters);
        } catch (CoreException e) {
            // Be tolerant to exceptions from microflow execution (otherwise
            // the import halts):
            logger.error("XML Importer tried to get object from Microflow but got exception",
                    (Throwable) e);
        }

        // A CustomReturnType means no object was returned: the rollback instance halts the import,
        // while any other instance counts as empty and returns null.
        if (returnObject instanceof CustomReturnType) {
            if (returnObject == Error_Rollbacked.instance()) {
                // Microflow returned an Error, halt (this is different from a microflow returning empty because when
                // that happens we continue to create an object by default).
                throw new DravivoRuntimeException("Executing custom mapping microflow '" + microflowName
                        + "' resulted in an error.");
            }
            // Microflow returned empty.
            return null;
        }

        IDravivoObject dravivoObject = (IDravivoObject) returnObject;

        if (logger.isDebugEnabled()) {
            if (dravivoObject == null) {
                logger.debug("The microflow returned nothing.");
            } else {
                logger.debug("The microflow returned an object of with id: " + dravivoObject.getId() + "("
                        + dravivoObject.getId().toLong() + ") ");
            }
        }
        return dravivoObject;
    }

    // Import object handling for "not found" cases.
    private IDravivoObject getObjectViaBackupAction(final ObjectElement ObjectMappingElement) {
        // The backup action is reached only when the default action produced nothing: CREATE makes
        // and registers a new object, IGNORE gives null so child elements are skipped, and ERROR
        // stops the import.
        switch (ObjectMappingElement.backupObjectHandling()) {
        case CREATE:
            final IDravivoObject dravivoObject = core.instantiate(context, ObjectMappingElement.entityName());
            objectStorer.addToCreatedObjects(ObjectMappingElement.xmlPath(), dravivoObject);
            return dravivoObject;
        case IGNORE:
            return null;
        case ERROR:
            throw new DravivoRuntimeException("Could not find object of type '" + ObjectMappingElement.entityName()
                    + "'");
        default:
            throw new DravivoRuntimeException("Unsupported object backup handling type '"
                    + ObjectMappingElement.backupObjectHandling() + "'");
        }
    }

    public ObjectImportInfo getLastObjectImportInfo() {
        return objectImportInfoStack.size() > 0 ? objectImportInfoStack.peek() : null;
    }

    public void setLastObjectImportInfo(final ObjectImportInfo objectImportInfo) {
        // Replaces the top entry, so the stack must not be empty; on an empty stack the index is
        // -1 and Stack.set throws.
        objectImportInfoStack.set(objectImportInfoStack.size() - 1, objectImportInfo);
    }

    public boolean hasObjectInStack() {
        return objectImportInfoStack.size() > 0;
    }

    public void finish() {
        // Commits whatever the storer still holds after the last element has been handled.
        objectStorer.commitBatches();
    }
}
