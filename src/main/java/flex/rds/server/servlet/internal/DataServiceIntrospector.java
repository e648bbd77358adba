/*
 * Builds an XML description of one data service destination by walking the destination's item
 * class and everything reachable from it. getClassDataAsXMLString first lets a DataModelAssembler
 * or ViewAssembler serialize its own model. Otherwise it starts a recursive walk in which
 * introspectNonFiberDataDestination, introspect and introspectType call one another, so an item
 * class met as a field, property or fill-argument type is handled as a whole destination. The walk
 * shares three pieces of state: typeSet marks classes already entered, nonFiberDestinationSet
 * marks destinations already handled, and dataServiceModelInfo collects the entity descriptions
 * that are finally rendered as XML.
 */
package flex.rds.server.servlet.internal;

import fiber.core.api.Model;
import fiber.core.api.entity.Entity;
import fiber.core.api.view.View;
import fiber.core.impl.DefinitionFactoryImpl;
import fiber.core.impl.ModelImpl;
import fiber.data.assemblers.DataModelAssembler;
import fiber.data.assemblers.ViewAssembler;
import fiber.data.services.DataServiceIntrospectionUtil;
import fiber.data.services.ModelSerializationUtil;

import flex.data.DataDestination;
import flex.data.adapters.BaseDataAdapter;
import flex.data.adapters.JavaAdapter;
import flex.data.assemblers.AbstractAssembler;
import flex.data.config.AssociationSetting;
import flex.data.config.MetadataSettings;
import flex.messaging.Destination;
import flex.messaging.MessageBroker;
import flex.messaging.services.Service;
import flex.messaging.services.ServiceAdapter;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class is introspect java classes to be exposed to AdobeRDS
 */
public class DataServiceIntrospector
{
	/**
	 * Collects one entity description per introspected class; its XML is the result whenever no
	 * model-driven assembler answered first.
	 */
	private DataServiceModelInfo dataServiceModelInfo;
	/**
	 * Classes already entered by introspect. A class in this set with no entity info in
	 * dataServiceModelInfo is one whose properties are still being walked, because its entity is
	 * registered only after that walk.
	 */
	private Set<Class<?>> typeSet = null;
	/**
	 * The data service taken from the broker; every destination lookup goes through it, including
	 * association targets and the item-class search.
	 */
	private Service service = null;
	private String _destinationId = null;

	// Set of Non-Fiber Destinations that have already been introspected
	private Set<DataDestination> nonFiberDestinationSet = null;
	
	/**
	 * Only stores the id and resolves the data service; nothing is introspected until
	 * getClassDataAsXMLString runs.
	 */
	public DataServiceIntrospector(MessageBroker broker, String destinationId)
	{
		dataServiceModelInfo = new DataServiceModelInfo();
		typeSet = new HashSet<Class<?>>();
		nonFiberDestinationSet = new HashSet<DataDestination>();
		_destinationId = destinationId;
		this.service = broker.getServiceByType("flex.data.DataService");
	}
	
	public String getClassDataAsXMLString() throws LCDSIntrospectionException
	{
		// A null or empty id yields null rather than an error.
		if(_destinationId == null || _destinationId.equals(""))
			return null;
			
			DataDestination dataDestination = (DataDestination)service.getDestination(_destinationId);
			if(dataDestination == null)
				throw new LCDSIntrospectionException(MessageFormat.format("Destination (destinationId - {0}) does not exist in the server", _destinationId));
			
			
			// The object from the destination's factory picks the path: a DataModelAssembler or
			// ViewAssembler with both a model and a main entity or view has that type copied into
			// a fresh model and serialized directly; anything else falls through to the reflective
			// walk.
			Object assembler = dataDestination.getFactoryInstance().lookup();
			if(assembler instanceof DataModelAssembler)
			{
				DataModelAssembler dataModelAssembler = (DataModelAssembler) assembler;
				Model model = dataModelAssembler.getModel();
				// A fresh model receives what DataServiceIntrospectionUtil adds for the main
				// entity, so that model is serialized, not the assembler's own.
				Model tempModel = new ModelImpl(new DefinitionFactoryImpl());
				Entity mainEntity = dataModelAssembler.getEntity();
				if(model != null && mainEntity != null)
				{
					DataServiceIntrospectionUtil.addIntrospectedTypeToModel(tempModel, model, mainEntity);
					return ModelSerializationUtil.serializeModel(tempModel);
				}
			}

			// Also reached when the DataModelAssembler branch found a null model or entity; this
			// branch or the reflective walk below then handles it.
			if(assembler instanceof ViewAssembler)
			{
				ViewAssembler viewAssembler = (ViewAssembler) assembler;
				Model model = viewAssembler.getModel();
				Model tempModel = new ModelImpl(new DefinitionFactoryImpl());
				View mainView = viewAssembler.getView();
				if(model != null && mainView != null)
				{
					DataServiceIntrospectionUtil.addIntrospectedTypeToModel(tempModel, model, mainView);
					return ModelSerializationUtil.serializeModel(tempModel);
				}
					
			}
			
			// Fills dataServiceModelInfo, whose XML is returned next.
			introspectNonFiberDataDestination(dataDestination);
			
		return dataServiceModelInfo.getXML();
	}
	
	/**
	 * Describes one destination: it walks the item class, adds filters, flags identity attributes
	 * and follows associations recursively. The item class must end up as a registered entity, so
	 * a directly mapped class (see isMappedType) or an array class fails here.
	 */
	private void introspectNonFiberDataDestination(DataDestination dataDestination) throws LCDSIntrospectionException
	{
		// do not introspect this destination if already introspected
		if(!nonFiberDestinationSet.add(dataDestination))
			return;
		
		Class<?> itemClass = dataDestination.getItemClass();
		if(itemClass == null)
		{
			 throw new LCDSIntrospectionException(MessageFormat.format("Destination(destinationId={0}) can not be introspected because itemClass is not set",dataDestination.getId()));
		}

		// An item class still being walked (another destination shares it) is left to that walk;
		// a later visit can finish this destination.
		if(typeSet.contains(itemClass) && dataServiceModelInfo.getDataServiceEntityInfo(itemClass) == null)
		{
			// Undoing the add at the top keeps the duplicate guard from blocking the later visit
			// that finishes this destination.
			nonFiberDestinationSet.remove(dataDestination);
			return;
		}

		// Walks the item class and, through introspectType, any destinations whose item classes
		// appear as its property types; the class's entity exists once this returns, unless the
		// class was mapped.
		introspect(itemClass);
		if(dataServiceModelInfo.getDataServiceEntityInfo(itemClass) == null)
		{
			 throw new LCDSIntrospectionException(MessageFormat.format("Destination(destinationId={0}) can not be introspected because itemClass {1} is not an entity type",dataDestination.getId(),itemClass.getName()));
		}

		// IMPT - CALL THIS METHOD AFTER INTROSPECT 'ROOT' TYPE
		createFilterInfos(dataDestination);

		// Every identity name from the metadata must be an attribute of the entity; each one found
		// is flagged isId, and the first missing one aborts the whole introspection.
		MetadataSettings metadataSettings = dataDestination.getMetadataSettings();
		List<?> identityPropertyNameList = metadataSettings.getIdentityPropertyNames();
		
		DataServiceEntityInfo dataServiceEntityInfo = dataServiceModelInfo.getDataServiceEntityInfo(itemClass);
		// Links the entity to the destination it was reached through.
		dataServiceEntityInfo.destinationId = dataDestination.getId();
		
		if(identityPropertyNameList != null)
		{
			for(Object identityObject : identityPropertyNameList)
			{
				String propertyName = (String)identityObject;
				DataServiceAttributeInfo dataServiceAttributeInfo = dataServiceEntityInfo.getAttributeInfo(propertyName);
				if(dataServiceAttributeInfo == null)
				{
					 throw new LCDSIntrospectionException(
							 			MessageFormat.format("Destination(destinationId={0}) can not be introspected because identity property: {1} can not be located",
							 					dataDestination.getId(),
							 					propertyName));
				}
				else
				{
					dataServiceAttributeInfo.isId = true;
				}
			}
		}

		// Associations with an empty destination id are skipped; an id unknown to the service
		// fails the introspection.
		List<?> associationSettings = dataDestination.getAssociations();
		for(Object associationObject : associationSettings)
		{
			AssociationSetting associationSetting = (AssociationSetting)associationObject;
			String destinationId = associationSetting.getDestination();
			if(destinationId == null || destinationId.equals(""))
				continue;
			
			DataDestination associatedDataDestination = (DataDestination)service.getDestination(destinationId);
			if(associatedDataDestination == null)
				throw new LCDSIntrospectionException(MessageFormat.format("Destination (destinationId - {0}) does not exist in the server", destinationId));
			
			// Relation 1 rewrites the property's type as an array of the target's item class, e.g.
			// an item class com.example.Line with no JavatoFiberTypeMap entry gives fiber type
			// "Line[]" and Java type "com.example.Line[]"; a property that is not an attribute
			// keeps its type.
			if(associationSetting.getRelation() == 1)
			{
				String propertyName = associationSetting.getProperty();
				if(propertyName != null && !propertyName.trim().equals(""))
				{
					DataServiceAttributeInfo dataServiceAttributeInfo = dataServiceEntityInfo.getAttributeInfo(propertyName);
					if(dataServiceAttributeInfo != null)
					{
						TypeInfo typeInfo = new TypeInfo();
						typeInfo.fiberType = getFiberEquivalentType(associatedDataDestination.getItemClass()) + "[]";
						typeInfo.javaType = associatedDataDestination.getItemClass().getCanonicalName() + "[]";
						dataServiceAttributeInfo.attributeTypeInfo = typeInfo;
					}
				}
			}

			// Recurses into the target; cycles between destinations end at the
			// nonFiberDestinationSet check.
			introspectNonFiberDataDestination(associatedDataDestination);
		}
	}
	
	/**
	 * Registers an entity for clazz from its public fields and public bean getters, walking each
	 * property type first. Null, mapped types and classes already in typeSet produce nothing; an
	 * array class is never registered itself, only its component is walked, and arrays of arrays
	 * are not walked at all.
	 */
	private void introspect(Class<?> clazz) throws LCDSIntrospectionException
	{
		if(clazz == null)
			return;
		
		if(clazz.isArray())
		{
			Class<?> componentType = clazz.getComponentType();
			if(componentType != null && !componentType.isArray())
				introspectType(componentType);
			return;
		}
		
		// if clazz is already processed, skip
		if(!addToTypeSet(clazz))
			return;

		// Properties by name; a bean property named like a public field replaces the field's type
		// because it is put later.
		Map<String,Class<?>> propertyMap = new HashMap<String,Class<?>>();
		Field[] fields = clazz.getFields();
		for(Field field : fields)
		{
			int fieldModifier = field.getModifiers();
			if(JavaIntrospectorUtil.isPublicField(fieldModifier))
			{
				propertyMap.put(field.getName(), field.getType());
				introspectType(field.getType());
			}
		}
		
		BeanInfo beanInfo = null;
		try
		{
			 // Object.class as stop class leaves out properties declared by Object itself.
			 beanInfo = Introspector.getBeanInfo(clazz, Object.class);
		}
		catch (IntrospectionException e)
		{
			// ignored, only the public fields are used then
		}
		
		if(beanInfo != null)
		{
			PropertyDescriptor[] propertyDescriptors = beanInfo.getPropertyDescriptors();
			if(propertyDescriptors != null)
			{
				for(PropertyDescriptor propertyDescriptor : propertyDescriptors)
				{
					if(propertyDescriptor == null)
						continue;

					Method readMethod = propertyDescriptor.getReadMethod();
					if(readMethod == null || !JavaIntrospectorUtil.isPublicAccessor(readMethod.getModifiers()))
						continue;
					
					// A Class-typed property named class is skipped, so it never becomes an
					// attribute.
					if(propertyDescriptor.getPropertyType() == java.lang.Class.class && propertyDescriptor.getName().equals("class"))
						continue;

					Class<?> propertyClass = propertyDescriptor.getPropertyType();
					propertyMap.put(propertyDescriptor.getName(),propertyClass);

					// If the property type refers to a non-fiber destination, then keep introspecting.
					introspectType(propertyClass);
				}
			}
		}

		// Registered only after all property types are walked; until then clazz sits in typeSet
		// without an entity, which introspectNonFiberDataDestination reads as still being walked.
		DataServiceEntityInfo dataServiceEntityInfo = createEntityInfo(clazz, propertyMap);
		dataServiceModelInfo.addDataServiceEntityInfo(clazz, dataServiceEntityInfo);
	}
	
	/**
	 * Adds fill operations for a JavaAdapter destination to its item class's entity, which must
	 * already be registered. An AbstractAssembler subclass with no fill methods configured gets
	 * one default fill; any other assembler with none configured fails. Configured fill methods
	 * become one filter each, unless two share a name.
	 */
	private void createFilterInfos(DataDestination dataDestination) throws LCDSIntrospectionException
	{
		ServiceAdapter serviceAdapter = dataDestination.getAdapter();
		if(serviceAdapter instanceof JavaAdapter)
		{
			JavaAdapter javaAdapter = (JavaAdapter)serviceAdapter;
			List<?> fillMethods = javaAdapter.getFillMethods();
			Class<?> abstractAssemblerClass = AbstractAssembler.class; // flex.data.assemblers.AbstractAssembler
			Object dataDestinationSourceInstance = dataDestination.getFactoryInstance().lookup();
			Class<?> dataDestinationSourceClass = null;
			if (dataDestinationSourceInstance != null)
			{
				dataDestinationSourceClass = dataDestinationSourceInstance.getClass();
			}
			else
			{
				// A factory lookup that returns null fails with the configured source name in the
				// message.
				throw new LCDSIntrospectionException(MessageFormat.format("Assembler class \"{0}\" is not found.",dataDestination.getSource()));
			}

			if(!abstractAssemblerClass.isAssignableFrom(dataDestinationSourceClass) && (fillMethods == null || fillMethods.size() == 0))
				throw new LCDSIntrospectionException(MessageFormat.format("Destination(destinationId={0}) can not be introspected because no filter is configured for the destination",dataDestination.getId()));

			if(abstractAssemblerClass.isAssignableFrom(dataDestinationSourceClass) && (fillMethods == null || fillMethods.size() == 0))
			{
				// Assemblers without configured fill methods get the default fill
				DataServiceFilterInfo filterInfo = new DataServiceFilterInfo();
				DataServiceEntityInfo dataServiceEntityInfo = dataServiceModelInfo.getDataServiceEntityInfo(dataDestination.getItemClass());
				filterInfo.isDefaultFill = true;
				filterInfo.functionName = "fill";
				dataServiceEntityInfo.addFilterInfo(filterInfo);
			}
			else if(fillMethods != null)
			{
				// One repeated name collapses everything to a single default fill: fill methods
				// byName(String) and byName(int) give only "fill", while byName and byId give two
				// filters.
				boolean overLoadedFillMethodFound = false;

				Set<String> tempFillMethodNameSet = new HashSet<String>();
				for(Object fillMethodObject : fillMethods)
				{
					// Entries that are not FillMethod instances are ignored both here and in the
					// filter loop below.
					if(!(fillMethodObject instanceof BaseDataAdapter.FillMethod))
						continue;

					BaseDataAdapter.FillMethod fillMethod = (BaseDataAdapter.FillMethod)fillMethodObject;
					if(!tempFillMethodNameSet.add(fillMethod.getName()))
					{
						// OverLoaded Method Found
						overLoadedFillMethodFound = true;
						break;
					}
				}
				if(overLoadedFillMethodFound)
				{
					DataServiceFilterInfo filterInfo = new DataServiceFilterInfo();
					DataServiceEntityInfo dataServiceEntityInfo = dataServiceModelInfo.getDataServiceEntityInfo(dataDestination.getItemClass());
					filterInfo.isDefaultFill = true;
					filterInfo.functionName = "fill";
					dataServiceEntityInfo.addFilterInfo(filterInfo);
					
					return;
				}
				
				for(Object fillMethodObject : fillMethods)
				{
					if(fillMethodObject instanceof BaseDataAdapter.FillMethod)
					{
						BaseDataAdapter.FillMethod fillMethod = (BaseDataAdapter.FillMethod)fillMethodObject;
						DataServiceFilterInfo filterInfo = new DataServiceFilterInfo();
						DataServiceEntityInfo dataServiceEntityInfo = dataServiceModelInfo.getDataServiceEntityInfo(dataDestination.getItemClass());
						dataServiceEntityInfo.addFilterInfo(filterInfo);
						
						String fillName = fillMethod.getName();
						filterInfo.functionName = fillName;
						
						List<?> argumentTypes = fillMethod.getArgTypes();
						if(argumentTypes != null)
						{
							// All filter arguments are by default NAMED - "arg0","arg1","arg2", etc
							int argumentIndex = 0;
							// Only Class entries produce an argument and advance the index, so
							// argument types String, a non-Class entry, int are named arg0 and
							// arg1.
							for(Object argumentTypeObject : argumentTypes)
							{
								if(argumentTypeObject instanceof Class)
								{
									Class<?> argumentType = (Class<?>)argumentTypeObject;
									// Argument types are walked too, which may introspect another
									// whole destination whose item class is that type.
									introspectType(argumentType);
									ArgumentInfo argumentInfo = new ArgumentInfo();
									argumentInfo.argumentName = "arg" + argumentIndex;
									argumentInfo.argumentTypeInfo = new TypeInfo();
									argumentInfo.argumentTypeInfo.fiberType = getFiberEquivalentType(argumentType);
									argumentInfo.argumentTypeInfo.javaType = argumentType.getCanonicalName();
									filterInfo.argumentInfos.add(argumentInfo);
									argumentIndex++;
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * A type that is some destination's item class is introspected as a whole destination, with
	 * its filters and associations, not just as a plain type; so the destination is not reached
	 * again while its class is half walked.
	 */
	private void introspectType(Class<?> clazz) throws LCDSIntrospectionException
	{
		DataDestination matchedDataDestination = matchItemClassForDataDestination(clazz);
		if(matchedDataDestination != null)
		{
			introspectNonFiberDataDestination(matchedDataDestination);
		}
		else
		{
			introspect(clazz);
		}
	}
	
	/**
	 * Builds one attribute per property, plus the entity's own type info from the fiber name and
	 * canonical Java name of clazz.
	 */
	private DataServiceEntityInfo createEntityInfo(Class<?> clazz, Map<String,Class<?>> propertyMap)
	{
		DataServiceEntityInfo dataServiceEntityInfo = new DataServiceEntityInfo();
		Set<Map.Entry<String, Class<?>>> entrySet = propertyMap.entrySet();
		for(Map.Entry<String, Class<?>> entry : entrySet)
		{
			DataServiceAttributeInfo dataServiceAttributeInfo = createAttributeInfo(entry.getKey(), entry.getValue());
			dataServiceEntityInfo.addAttributeInfo(dataServiceAttributeInfo);
		}
		TypeInfo typeInfo = new TypeInfo();
		typeInfo.fiberType = getFiberEquivalentType(clazz);
		typeInfo.javaType = clazz.getCanonicalName();
		dataServiceEntityInfo.entityTypeInfo = typeInfo;
		return dataServiceEntityInfo;
	}
	
	private DataServiceAttributeInfo createAttributeInfo(String propertyName, Class<?> propertyType)
	{
		DataServiceAttributeInfo dataServiceAttributeInfo = new DataServiceAttributeInfo();
		dataServiceAttributeInfo.attributeName = propertyName;
		TypeInfo typeInfo = new TypeInfo();
		typeInfo.fiberType = getFiberEquivalentType(propertyType);
		typeInfo.javaType = propertyType.getCanonicalName();
		dataServiceAttributeInfo.attributeTypeInfo = typeInfo;
		return dataServiceAttributeInfo;
	}
	
	/**
	 * Returns true only when clazz is newly added; null, already seen and mapped classes return
	 * false, so introspect stops for them.
	 */
	private boolean addToTypeSet(Class<?> clazz)
	{
		if(clazz == null ||
			typeSet.contains(clazz) ||
			isMappedType(clazz))
			return false;
		
		if(clazz.isArray())
			addToTypeSet(clazz.getComponentType());
		
		typeSet.add(clazz);
		return true;
	}
	
	/**
	 * True for the types that map to a model type directly and so are not introspected.
	 */
	static boolean isMappedType(Class<?> clazz)
	{
		return JavatoFiberTypeMap.contains(clazz.getCanonicalName()) ||
			JavatoFiberTypeMap.isJavaCollection(clazz) ||
			JavatoFiberTypeMap.isJavaMap(clazz) ||
			JavatoFiberTypeMap.isJavaEnum(clazz) ||
			JavatoFiberTypeMap.isJavaBigDecimal(clazz) ||
			JavatoFiberTypeMap.isJavaBigInteger(clazz) ||
			JavatoFiberTypeMap.isJavaDictionary(clazz) ||
			JavatoFiberTypeMap.isJavaDocument(clazz);
	}
	
    /**
     * Maps a Java class to the model type name written in the XML. Byte or byte arrays give
     * "blob"; other one-dimensional arrays give the component's name plus "[]", e.g. Order[] gives
     * "Order[]"; arrays of arrays or of collections, and collections, give "opaque[]"; maps,
     * dictionaries and documents give "opaque"; enums, BigDecimal and BigInteger give "string".
     */
    static String getFiberEquivalentType(Class<?> clazz)
	{
		if (clazz.isArray())
		{
			if(!clazz.getComponentType().isArray() && !JavatoFiberTypeMap.isJavaCollection(clazz.getComponentType()))
			{
				if(clazz.getComponentType() == Byte.class || clazz.getComponentType() == Byte.TYPE)
					return "blob";
				return getFiberEquivalentType(clazz.getComponentType()) + "[]";
			}
			else 
				return "opaque" + "[]";
		}
		else if (JavatoFiberTypeMap.isJavaCollection(clazz))
		{
			return "opaque" + "[]";
		}
		else if (JavatoFiberTypeMap.isJavaMap(clazz) ||
				 JavatoFiberTypeMap.isJavaDictionary(clazz) ||
				 JavatoFiberTypeMap.isJavaDocument(clazz))
		{
			return "opaque";
		}
		else if (JavatoFiberTypeMap.isJavaEnum(clazz) ||
				 JavatoFiberTypeMap.isJavaBigDecimal(clazz) || 
				 JavatoFiberTypeMap.isJavaBigInteger(clazz)) 
		{
			return "string";
		}
		else
		{
			// Any other class takes its JavatoFiberTypeMap entry by canonical name, else its
			// simple name, e.g. com.example.Order with no entry gives "Order".
			String fiberEquivalentFieldType = clazz.getSimpleName();
			if (JavatoFiberTypeMap.contains(clazz.getCanonicalName()))
			{
				fiberEquivalentFieldType = JavatoFiberTypeMap.get(clazz.getCanonicalName());
			}
			return fiberEquivalentFieldType;
		}
	}
    
    // Attempts to match the parameter item class with any item class of a data
	// destination. Returns null if no match is found.
	private DataDestination matchItemClassForDataDestination(Class<?> itemClass)
	{
		if(itemClass == null)
			return null;

		// The first destination whose item class equals the argument wins, in the iteration order
		// of the service's destination map; the cast requires every destination of the service to
		// be a DataDestination.
		Map<String,Destination> destinations = this.service.getDestinations();
		for(Map.Entry<String,Destination> entry : destinations.entrySet())
		{
			DataDestination destination = (DataDestination)entry.getValue();
			if(itemClass.equals(destination.getItemClass()))
			{
				return destination;
			}
		}

		return null;
	}

}
