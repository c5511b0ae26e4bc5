/*
 * Turns a stream of parsed XML elements into domain objects and the links between them, using one
 * ObjectMappingDefinition per element. The caller calls pushElement when an element opens and
 * endElement when it closes. endElement finds, creates or asks a custom microflow for the
 * element's object, copies mapped values onto it, links it to the enclosing element's object or to
 * the parameter object, and registers it with a shared ObjectStore. Two stacks move in step:
 * objectStack holds one frame per open element, and parentObjects saves parentObject for each
 * element so it can be restored on close.
 */
package com.dravivo;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.dravivo.core.CoreException;
import com.dravivo.core.component.ICore;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.objectmanagement.DravivoObject;
import com.dravivo.core.objectmanagement.member.DravivoObjectReferenceSet;
import com.dravivo.core.util.DataType;
import com.dravivo.integration.model.importmappings.ModelObjectHandlingEnum;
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
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.apache.commons.lang3.StringEscapeUtils;
import org.xml.sax.SAXException;

public class XmlObjectHandler {

    private final ILogNode log;
    private final IContext context;
    /**
     * Key in a mapping's microflow parameters that stands for the enclosing element's object
     * rather than an XML value.
     */
    private final static String PARENT_KEY = "(parent)";
    /**
     * Key that stands for the parameter object given to the constructor.
     */
    private final static String PARAMETER_KEY = "(parameter)";
    /**
     * Passed to XmlValueConverter and setElementValue. In the converter, true turns an empty value
     * for a type other than String or Boolean into an error instead of null.
     */
    private final boolean failOnEmpty;
    /**
     * Passed on to setElementValue and to core.execute when a custom microflow runs.
     */
    private final boolean sudo;
    /**
     * Collects created and changed objects under each mapping identifier. findInStore searches it
     * before the database is queried, and finish commits through it.
     */
    private final ObjectStore store;
    /**
     * One frame per open element, with the innermost element on top. pushElement adds a
     * placeholder, replaceCurrent can swap it, and endElement removes it.
     */
    private final Stack<XmlElementFrame> objectStack = new Stack<>();
    /**
     * Owner that linkToParent uses for outermost elements, and the value passed to microflows
     * under PARAMETER_KEY; it may be null.
     */
    private final IDravivoObject parameterObject;
    private final ICore core;
    private final LocalComponent component;

    /**
     * This is a single field. endElement sets it back to the value stored by the element's own
     * push before executeCustomMicroflow reads it.
     */
    private IDravivoObject parentObject;
    /**
     * Moves in step with objectStack: each entry is parentObject as it stood right after the
     * matching element was pushed.
     */
    private final Stack<IDravivoObject> parentObjects = new Stack<>();

    public XmlObjectHandler(LocalComponent component, IContext context, IDravivoObject parameterObject, boolean sudo, boolean failOnEmpty, ILogNode log) {
        this.component = component;
        this.log = log;
        this.core = component.core();
        this.sudo = sudo;
        this.context = context;
        this.parameterObject = parameterObject;
        this.failOnEmpty = failOnEmpty;
        store = new ObjectStore(component, context, log);
    }

    /**
     * The new frame starts pending and has no object until replaceCurrent or endElement supplies
     * one.
     */
    public void pushElement(ObjectMappingDefinition mapping) {
        objectStack.push(new XmlElementFrame(component, null, true, mapping));
        // Only mappings that pass the enclosing object to a microflow update parentObject.
        // Otherwise, and for the outermost element, the previous value carries down. Example: for
        // A containing B, where only B's mapping uses PARENT_KEY, pushing B sets parentObject to
        // A's frame object and saves it for B.
        if (mapping.getMicroflowParameters().keySet().contains(PARENT_KEY)) {
            // This reads the frame just below the new one, if there is one.
            XmlElementFrame parentFrame = objectStack.size() > 1 ? objectStack.get(objectStack.size() - 2) : null;
            if (parentFrame != null)
                parentObject = parentFrame.getObject();
        }
        // Saved even when unchanged, so every push has a matching pop in endElement.
        parentObjects.push(parentObject);
    }

    /**
     * Returns the closed element's resolved frame, or null for a virtual root or a missing frame.
     */
    public XmlElementFrame endElement(String elementName, XmlElementFrame elementFrame, ObjectMappingDefinition mapping, String currentXmlChars, boolean isVirtualRoot) throws SAXException {
        // Both pops come first. That way resolveObject and linkToParent see the enclosing
        // element's frame on top of objectStack, and executeCustomMicroflow reads the parentObject
        // saved for this element.
        objectStack.pop();
        parentObject = parentObjects.pop();
        if (isVirtualRoot || elementFrame == null)
            return null;

        XmlElementFrame result = elementFrame;
        try {
            // The element's own text becomes a value only when the mapping declares an element
            // value mapping.
            if (mapping.getElementValueMapping() != null) {
                result.setElementValue(context, elementName, currentXmlChars, failOnEmpty, sudo);
            }

            // A pending frame still needs its object found or created. A resolved frame only needs
            // the collected values copied onto its object. A frame with no object gets neither.
            if (result.isPending())
                result = resolveObject(result);
            else if (result.getObject() != null)
                setAttributes(result, result.getObject());

            // Linking runs after the values are set and before elementFinished tells the store
            // that the element is complete.
            linkToParent(result, mapping);

            this.store.elementFinished(elementName);

            return result;
        } catch (DravivoException e) {
            // DravivoException is wrapped because the parse callbacks may only throw SAXException.
            throw new SAXException("Error committing object", e);
        }
    }

    /**
     * Sets the mapping's association between the element's object and its owner. Nothing happens
     * when the association name is null or empty, when the element has no object, or when the
     * owner frame or its object is missing.
     */
    private void linkToParent(XmlElementFrame elementFrame, ObjectMappingDefinition mapping) {
        String association = mapping.getAssociationName();
        if (association != null && !association.isEmpty() && elementFrame.getObject() != null) {
            // An empty stack means the element was the outermost one, so the parameter object,
            // wrapped in a throwaway frame, acts as the owner.
            boolean isVirtualRoot = objectStack.size() == 0;
            XmlElementFrame ownerFrame = null;

            if (isVirtualRoot)
                ownerFrame = this.parameterObject != null ? new XmlElementFrame(component, this.parameterObject, false, null) : null;
            else
                ownerFrame = objectStack.peek();

            if (ownerFrame != null && ownerFrame.getObject() != null) {
                IMetaAssociation metaAssociation = component.schemeManager().getMetaAssociation(association);
                // For a single reference, one side holds the member. When
                // core.isSubClassOf(association parent entity, element type) holds, the element's
                // object stores the owner's id; otherwise the owner's object stores the element's
                // id. A reference set makes the same choice but adds the id instead of replacing
                // the value.
                if (metaAssociation.getType() == IMetaAssociation.AssociationType.REFERENCE) {
                    if (core.isSubClassOf(metaAssociation.getParent().getName(), elementFrame.getObject().getType()))
                        elementFrame.getObject().setValue(context, metaAssociation.getName(), ownerFrame.getObject().getId());
                    else
                        ownerFrame.getObject().setValue(context, metaAssociation.getName(), elementFrame.getObject().getId());
                } else { //Reference set:
                    if (core.isSubClassOf(metaAssociation.getParent().getName(), elementFrame.getObject().getType()))
                        ((DravivoObjectReferenceSet) elementFrame.getObject().getMember(context, metaAssociation.getName())).addValue(context, ownerFrame.getObject().getId());
                    else
                        ((DravivoObjectReferenceSet) ownerFrame.getObject().getMember(context, metaAssociation.getName())).addValue(context, elementFrame.getObject().getId());
                }
                // The parameter object is not otherwise registered with the store, so it is added
                // as changed when the link altered it.
                if(isVirtualRoot && ownerFrame.getObject().getChangedMembers(context).size() > 0) {
                	store.addChanged("" , ownerFrame.getObject());
                }
            }
        }
    }

    /**
     * The mapping's object handling runs first. When it produces nothing, the backup handling
     * runs, unless the handling is CREATE. Values are copied only when an object was obtained. The
     * returned frame is no longer pending but may hold null.
     */
    public XmlElementFrame resolveObject(XmlElementFrame elementFrame) throws DravivoException, SAXException {
        ObjectMappingDefinition mapping = elementFrame.getMapping();
        // endElement has popped the element's own frame, so the stack top is its parent. If that
        // frame exists but holds no object, an object-less frame is returned and nothing is found
        // or created.
        XmlElementFrame parentFrame = objectStack.size() > 0 ? objectStack.peek() : null;
        // With no frame on the stack the element is outermost and is resolved normally. Only an
        // enclosing frame that has no object makes this a virtual root.
        boolean isVirtualRoot = parentFrame != null && parentFrame.getObject() == null;
        if (isVirtualRoot)
            return new XmlElementFrame(component, null, false, mapping);

        IDravivoObject foundOrCreatedObject = handleObjectHandling(elementFrame);
        // Example: FIND with no match and a backup of CREATE instantiates a new object. A backup
        // of IGNORE leaves null, and linkToParent then skips the element.
        if (foundOrCreatedObject == null && mapping.getObjectHandling() != ModelObjectHandlingEnum.CREATE)
            foundOrCreatedObject = handleBackupObject(mapping);

        if (foundOrCreatedObject != null) {
            setAttributes(elementFrame, foundOrCreatedObject);
        }
        return new XmlElementFrame(component, foundOrCreatedObject, false, mapping);
    }

    /**
     * Mappings with an empty member name, or with no value held in the frame, are skipped. So an
     * absent attribute leaves its member untouched, while a value held as null clears it.
     */
    private void setAttributes(XmlElementFrame frame, IDravivoObject obj) throws SAXException {
        Map<String, ValueMappingDefinition> mapping = frame.getMapping().getValueMappings();
        for (Map.Entry<String, ValueMappingDefinition> entry : mapping.entrySet()) {
            String attrName = entry.getKey();
            String memberName = entry.getValue().getAttributeName();
            if (memberName.isEmpty() || !frame.hasValue(attrName))
                continue;
            Object xmlValue = frame.getValue(attrName);

            IDravivoObjectMember<? extends Object> member = obj.getMember(context, memberName);
            try {
                setMemberValue(obj, member, xmlValue);
            } catch (DataValidationRuntimeException e) {
                throw new SAXException("Data validation failed for attribute '" + obj.getType() + "." + memberName + "'", e);
            } catch (RuntimeException e) {
                String message = "";
                // A blank value is reported as empty. Anything else is reported as a type
                // mismatch, with the type name taken from the member class name minus Dravivo, so
                // a class named DravivoLong reads as Long.
                if (xmlValue != null && xmlValue.toString().trim().isEmpty())
                    message = "Found an empty value in the xml to map to attribute '" + memberName + "' of object of type '" + obj.getType() + "'. This isn't allowed by the schema";
                else
                    message = "Object of type '" + obj.getType() + "' has an illegal value in attribute '" + memberName + "'. The value should be of type '" + member.getClass().getSimpleName().replace("Dravivo", "") + "' but is: '" + xmlValue + "'. This isn't allowed by the schema";
                throw new SAXException(new UserException(UserException.ExceptionCategory.Custom, message, e));
            }
        }

        // Runs once, after all members are set, through the sudo context, and stamps the current
        // time.
        if (obj.hasChangedDateAttribute()) {
            ((DravivoObject) obj).setChangedDate(context.getSudoContext(), new Date());

        }
    }

    /**
     * A null value is set on the member directly, without conversion. Any other value is converted
     * to the member's declared data type and then set by name through the object.
     */
    private void setMemberValue(IDravivoObject obj, IDravivoObjectMember<? extends Object> member, Object xmlValue) throws SAXException {
        if (xmlValue == null) {
            member.setValue(context, null);
        } else {
            DataType dataType = new DataType(component, obj.getType(), member.getName());
            Object converted = XmlValueConverter.convertValue(dataType, xmlValue, failOnEmpty);
            obj.setValue(context, member.getName(), converted);
        }
    }

    /**
     * Registers the result in the store under the mapping identifier, which findInStore later
     * searches. CREATE always registers the new object as created. CUSTOM registers it as created
     * while its state is still INSTANTIATED and as changed otherwise. FIND registers a match as
     * changed. A null result is not registered.
     */
    private IDravivoObject handleObjectHandling(XmlElementFrame frame) throws SAXException, DravivoException, CoreException {
        ObjectMappingDefinition mapping = frame.getMapping();
        String identifierName = mapping.getIdentifier();

        IDravivoObject result;

        switch (mapping.getObjectHandling()) {
            case CREATE:
                result = core.instantiate(context, mapping.getEntityName());
                store.addCreated(identifierName, result);
                break;
            case CUSTOM:
                result = executeCustomMicroflow(frame);
                if (result != null) {
                    if (result.getState() == IDravivoObject.ObjectState.INSTANTIATED)
                        store.addCreated(identifierName, result);
                    else
                        store.addChanged(identifierName, result);
                }
                break;
            case FIND:
                result = findObject(frame);
                if (result != null) {
                    store.addChanged(identifierName, result);
                }
                break;
            default:
                throw new DravivoRuntimeException("Unsupported object handling type '" + mapping.getObjectHandling() + "'");
        }
        return result;
    }

    /**
     * Objects from earlier in this import are checked first. The database is queried only for
     * persistable entities, so non-persistable ones can be found only in the store.
     */
    private IDravivoObject findObject(XmlElementFrame frame) throws CoreException, SAXException {
        IDravivoObject result = findInStore(frame);

        IMetaObject meta = core.getMetaObject(frame.getMapping().getEntityName());
        if (result == null && meta.isPersistable())
            result = queryObjectByXPath(frame);
        return result;
    }

    /**
     * Maps each key member name to its converted XML value. It then returns the first stored
     * object that matches all of them, trying created objects before changed ones under the same
     * identifier.
     */
    private IDravivoObject findInStore(XmlElementFrame frame) throws SAXException {
        ObjectMappingDefinition mapping = frame.getMapping();
        Map<String, Object> args = Maps.newHashMap();
        for (Map.Entry<String, String> entry : mapping.getKeyAttributes().entrySet()) {
            String attributeName = entry.getValue();
            String xmlAttributeName = entry.getKey();
            // The raw XML values are converted as setMemberValue converts them, since
            // findMatchingObject compares them with the members through equals.
            Object xmlValue = frame.getValue(xmlAttributeName);
            args.put(attributeName, xmlValue == null ? null : XmlValueConverter.convertValue(new DataType(component, mapping.getEntityName(), attributeName), xmlValue, failOnEmpty));
        }
        IDravivoObject result = findMatchingObject(store.getCreated(mapping.getIdentifier()), args);
        if(result == null)
            result = findMatchingObject(store.getChanged(mapping.getIdentifier()), args);
        return result;
    }

    /**
     * Returns the first object whose every key member is non-null and equal to the argument. A
     * null member never matches, even against a null argument, and an empty argument map matches
     * the first object. Example: args {code=7} skips objects whose code is 8 or null and returns
     * the first one with code 7.
     */
    private IDravivoObject findMatchingObject(List<IDravivoObject> objects, Map<String, Object> args) {
        for (IDravivoObject o : objects) {
            boolean argsMatch = true;
            for (Map.Entry<String, Object> entry: args.entrySet()) {
                Object member = o.getValue(context, entry.getKey());
                if (member == null || !member.equals(entry.getValue())) {
                    argsMatch = false;
                    break;
                }
            }
            if (argsMatch) {
                return o;
            }
        }
        return null;
    }

    /**
     * Returns the single persisted object whose key members equal the element's key values, found
     * through an escaped XPath query.
     */
    private IDravivoObject queryObjectByXPath(XmlElementFrame frame) throws SAXException, CoreException {
        ObjectMappingDefinition mapping = frame.getMapping();
        Map<String, String> identifyingAttributes = mapping.getKeyAttributes();

        // The template gets one condition per key attribute. Example: two key attributes give
        // //%s[%s='%s' and %s='%s'], which is filled with the entity name and then a name and
        // value for each attribute in the map's iteration order.
        StringBuilder query = new StringBuilder("//%s[%s='%s'");
        for (int i = 1; i < identifyingAttributes.size(); i++) {
            query.append(" and %s='%s'");
        }
        query.append("]");

        List<String> args = Lists.newArrayList(mapping.getEntityName());
        for (Map.Entry<String, String> entry : identifyingAttributes.entrySet()) {
            String attributeName = entry.getValue();
            String xmlAttributeName = entry.getKey();
            Object value = frame.getValue(xmlAttributeName);

            args.add(attributeName);
            Object convertForMetaAttribute = XmlValueConverter.convertForMetaAttribute(component, mapping.getEntityName(), attributeName, value);
            // Numbers go in as digits, including DateTime values that convertForMetaAttribute has
            // turned into milliseconds. Other values are XML-escaped, so a quote inside a value
            // becomes an entity and does not end the literal.
            if (convertForMetaAttribute instanceof Number) {
                args.add(String.valueOf(convertForMetaAttribute));
            } else {
                args.add(StringEscapeUtils.escapeXml(String.valueOf(convertForMetaAttribute)));
            }
        }

        List<IDravivoObject> result = core.retrieveXPathQueryEscaped(context, query.toString(), args.toArray(new String[0]));
        // No match yields null, so resolveObject can apply the backup handling. More than one
        // match is an error, because the key attributes must pick out a single object.
        if (result.size() == 0)
            return null;
        else if (result.size() == 1)
            return result.get(0);
        else {
            throw new DravivoRuntimeException("Found more than one DravivoObject for xpathquery: " + query.toString() + " and arguments: " + args);
        }
    }

    /**
     * Builds the arguments from the mapping's parameter table and returns the object the microflow
     * yields. An empty microflow name, a CoreException from the call, or a custom return value
     * other than Error_Rollbacked all yield null, which lets resolveObject fall back to the backup
     * handling.
     */
    private IDravivoObject executeCustomMicroflow(XmlElementFrame frame) throws SAXException {
        ObjectMappingDefinition mapping = frame.getMapping();
        String microflowName = mapping.getMicroflowName();
        if (microflowName.isEmpty())
            return null;
        if (log.isTraceEnabled()) {
            log.trace("Custom object action executing microflow '" + microflowName + "' now.");
        }
        // Create arguments
        Map<String, Object> arguments = Maps.newHashMap();
        for (Map.Entry<String, String> entry : mapping.getMicroflowParameters().entrySet()) {
            IDataType dataType;
            Object value = null;
            String microflowParameterName = entry.getValue();
            // The two reserved keys pass objects. Any other key is an XML name whose value is
            // converted to the microflow's declared input type. A missing XML value is passed as
            // null and only logged.
            if (entry.getKey().equals(PARAMETER_KEY)) {
                value = this.parameterObject;
            } else if (entry.getKey().equals(PARENT_KEY)) {
                value = parentObject;
            } else {
                value = frame.getValue(entry.getKey());
                if (value != null) {
                    dataType = core.getInputParameters(microflowName).get(microflowParameterName);
                    value = XmlValueConverter.convertValue(dataType, value, failOnEmpty);
                } else
                    log.debug("Missing XML element '" + entry.getKey() + "' for parameter '" + microflowParameterName + "' of microflow '" + microflowName + "'");
            }

            arguments.put(microflowParameterName, value);
        }

        // Execute the microflow

        Object result = null;
        try {
            result = core.execute(context, microflowName, sudo, arguments);
        } catch (CoreException e) {
            // The exception is logged and not rethrown, so result stays null.
            log.error("XML Importer tried to get object from Microflow but got exception", e);
        }
        if (result instanceof CustomReturnType) {
            // Error_Rollbacked stops the import. Any other custom return value means no object.
            if (result == Error_Rollbacked.instance())
                throw new DravivoRuntimeException("Executing custom mapping microflow '" + microflowName + "' resulted in an error.");
            else
                return null;
        } else {
            IDravivoObject returnObject = (IDravivoObject) result;
            if (log.isDebugEnabled()) {
                if (returnObject == null)
                    log.debug("The microflow returned nothing.");
                else
                    log.debug("The microflow returned an object of with id: " + returnObject.getId() + "(" + returnObject.getId().toLong() + ") ");
            }
            return returnObject;
        }

    }

    /**
     * CREATE instantiates and registers a new object, ERROR aborts the import, and IGNORE returns
     * null.
     */
    private IDravivoObject handleBackupObject(ObjectMappingDefinition mapping) {
        IDravivoObject result = null;

        switch (mapping.getObjectHandlingBackup()) {
            case CREATE:
                result = core.instantiate(context, mapping.getEntityName());
                store.addCreated(mapping.getIdentifier(), result);
                break;
            case ERROR:
                throw new DravivoRuntimeException("Could not find object of type '" + mapping.getEntityName() + "'");
            case IGNORE:
                break;
            default:
                throw new DravivoRuntimeException("Unsupported object backup handling type '" + mapping.getObjectHandlingBackup() + "'");
        }

        return result;
    }

    public XmlElementFrame getCurrentObject() {
        return objectStack.size() > 0 ? objectStack.peek() : null;
    }

    /**
     * Installs a frame in place of the top one. The stack must not be empty.
     */
    public void replaceCurrent(XmlElementFrame frame) {
        objectStack.set(objectStack.size() - 1, frame);
    }

    public boolean hasElements() {
        return objectStack.size() > 0;
    }

    public void finish() {
        store.commitAll();
    }

}
