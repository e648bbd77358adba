/*
 * Builds the same kind of XML destination description by class name, asking a TypeIntrospector for
 * component types, properties and type info instead of using reflection. getClassDataAsXMLString
 * resolves the destination and starts introspectNonFiberDataDestination, which walks the item
 * class through introspect, adds a default fill, flags identity attributes and recurses into
 * associated destinations. visitedTypes holds class names already walked and
 * nonFiberDestinationSet holds destinations already handled, while entity descriptions accumulate
 * in dataServiceModelInfo, whose XML is returned.
 */
package flex.rds.server.servlet.internal;

import flex.data.DataDestination;
import flex.data.adapters.JavaAdapter;
import flex.data.config.AssociationSetting;
import flex.data.config.MetadataSettings;
import flex.messaging.MessageBroker;
import flex.messaging.services.Service;
import flex.messaging.services.ServiceAdapter;
import flex.rds.server.util.RB;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class is introspect java classes to be exposed to AdobeRDS
 */
public class DelegatedDataServiceIntrospector
{
	private DataServiceModelInfo dataServiceModelInfo;
	private String destinationId = null;
	/**
	 * Source of all type knowledge: which names count as arrays, which are worth walking, and what
	 * their properties and type info are.
	 */
	private TypeIntrospector introspector = null;
	private Service service = null;
	
	/**
	 * Class names already walked; a name is added before its properties are walked, so cyclic
	 * references end.
	 */
	private Set<String> visitedTypes = new HashSet<String>();

	// Set of Non-Fiber Destinations that have already been introspected
	private Set<DataDestination> nonFiberDestinationSet = null;
	
	public DelegatedDataServiceIntrospector(String destinationId,TypeIntrospector introspector,MessageBroker broker)
	{
		dataServiceModelInfo = new DataServiceModelInfo();
		nonFiberDestinationSet = new HashSet<DataDestination>();
		this.destinationId = destinationId;
		this.introspector = introspector;
		this.service = broker.getServiceByType("flex.data.DataService");
	}
	
	public String getClassDataAsXMLString() throws LCDSIntrospectionException
	{
		// A null or empty id gives null; there is no model-assembler path here, so every
		// destination is walked by name.
		if(this.destinationId == null || this.destinationId.equals(""))
			return null;
			
		DataDestination dataDestination = (DataDestination)service.getDestination(this.destinationId);
		if(dataDestination == null)
			throw new LCDSIntrospectionException(RB.getString(this,"LCDSJavaIntrospectorServlet.DestinationDoesnotExistMessage", this.destinationId));
		
		introspectNonFiberDataDestination(dataDestination);
			
		return dataServiceModelInfo.getXML();
	}
	
	/**
	 * Each destination is processed once, which also ends cycles between associations. An item
	 * class name that gives no entity, null among them, fails the introspection.
	 */
	private void introspectNonFiberDataDestination(DataDestination dataDestination) throws LCDSIntrospectionException
	{
		if(!nonFiberDestinationSet.add(dataDestination))
			return;
		
		String rootClassName = dataDestination.getItemClassName();
		// Registers the item class's entity, if at all, before filters and identity flags are
		// applied to it.
		introspect(rootClassName);
		if(dataServiceModelInfo.getDataServiceEntityInfo(rootClassName) == null)
			throw new LCDSIntrospectionException(RB.getString(this,"LCDSJavaIntrospectorServlet.ItemClassNotAnEntity", dataDestination.getId(), rootClassName));

		createFilterInfos(dataDestination);

		MetadataSettings metadataSettings = dataDestination.getMetadataSettings();
		// Every identity name must match an attribute of the entity; each one found is flagged
		// isId, and the first missing one aborts.
		List<?> identityPropertyNameList = metadataSettings.getIdentityPropertyNames();
		
		DataServiceEntityInfo dataServiceEntityInfo = dataServiceModelInfo.getDataServiceEntityInfo(rootClassName);
		dataServiceEntityInfo.destinationId = dataDestination.getId();
		
		if(identityPropertyNameList != null)
		{
			for(Object identityObject : identityPropertyNameList)
			{
				String propertyName = (String)identityObject;
				DataServiceAttributeInfo dataServiceAttributeInfo = dataServiceEntityInfo.getAttributeInfo(propertyName);
				if(dataServiceAttributeInfo == null)
				{
					 throw new LCDSIntrospectionException(RB.getString(
							 			this,
							 			"LCDSJavaIntrospectorServlet.IdentityPropertyNotFound",propertyName + " of Destionation: " + this.destinationId));
				}
				else
				{
					dataServiceAttributeInfo.isId = true;
				}
			}
		}

		List<?> associationSettings = dataDestination.getAssociations();
		for(Object associationObject : associationSettings)
		{
			AssociationSetting associationSetting = (AssociationSetting)associationObject;
			String destinationId = associationSetting.getDestination();
			// Associations with an empty destination id are skipped; an id unknown to the service
			// fails the introspection.
			if(destinationId == null || destinationId.equals(""))
				continue;
			
			DataDestination associatedDataDestination = (DataDestination)service.getDestination(destinationId);
			if(associatedDataDestination == null)
				throw new LCDSIntrospectionException(RB.getString(this,"LCDSJavaIntrospectorServlet.DestinationDoesnotExistMessage", destinationId));
			
			// For relation 1 the property's type becomes whatever type info the introspector
			// returns for the target's item class name; no array suffix is added here.
			if(associationSetting.getRelation() == 1)
			{
				String propertyName = associationSetting.getProperty();
				if(propertyName != null && !propertyName.trim().equals(""))
				{
					DataServiceAttributeInfo dataServiceAttributeInfo = dataServiceEntityInfo.getAttributeInfo(propertyName);
					if(dataServiceAttributeInfo != null)
					{
						TypeInfo typeInfo = introspector.getTypeInfo(associatedDataDestination.getItemClassName());
						dataServiceAttributeInfo.attributeTypeInfo = typeInfo;
					}
				}
			}

			// Follows the association; nonFiberDestinationSet stops revisits.
			introspectNonFiberDataDestination(associatedDataDestination);
		}
	}
	
	
	private void createFilterInfos(DataDestination dataDestination) throws LCDSIntrospectionException
	{
		// Data destinations with a Java adapter get the default fill operation exposed to the client
		ServiceAdapter serviceAdapter = dataDestination.getAdapter();
		if(serviceAdapter instanceof JavaAdapter)
		{
			DataServiceFilterInfo filterInfo = new DataServiceFilterInfo();
			DataServiceEntityInfo dataServiceEntityInfo = dataServiceModelInfo.getDataServiceEntityInfo(dataDestination.getItemClassName());
			filterInfo.isDefaultFill = true;
			filterInfo.functionName = "fill";
			dataServiceEntityInfo.addFilterInfo(filterInfo);
		}
	}
	
	/**
	 * Lets a property's TypeInfo be walked through its Java type name; a null type is skipped.
	 */
	private void introspect(TypeInfo type) throws LCDSIntrospectionException
	{
		if(type != null)
			introspect(type.javaType);
	}

	private void introspect(String className) throws LCDSIntrospectionException
	{
		if(className == null)
			return;
		
		// A non-null component type marks an array-like name: its component is walked unless that
		// is itself an array, and the name itself never becomes an entity.
		TypeInfo componentType = introspector.getComponentType(className);
		if(componentType != null)
		{
			String componentClass = componentType.javaType;
			if(componentType != null && !introspector.isArray(componentClass))
				introspect(componentClass);
			return;
		}
		
		// Names the introspector declines, and names already visited, produce no entity.
		if(!introspector.shouldIntrospect(className) || visitedTypes.contains(className))
			return;
		
		visitedTypes.add(className);
		Map<String,TypeInfo> properties = introspector.introspectProperties(className);
		for(TypeInfo propertyType : properties.values())
		{
			introspect(propertyType);
		}

		// Registered only after all property types are walked.
		DataServiceEntityInfo dataServiceEntityInfo = createEntityInfo(className, properties);
		dataServiceModelInfo.addDataServiceEntityInfo(className, dataServiceEntityInfo);
	}
	
	private DataServiceEntityInfo createEntityInfo(String className, Map<String,TypeInfo> propertyMap)
	{
		DataServiceEntityInfo dataServiceEntityInfo = new DataServiceEntityInfo();
		Set<Map.Entry<String, TypeInfo>> entrySet = propertyMap.entrySet();
		for(Map.Entry<String, TypeInfo> entry : entrySet)
		{
			DataServiceAttributeInfo dataServiceAttributeInfo = createAttributeInfo(entry.getKey(), entry.getValue());
			dataServiceEntityInfo.addAttributeInfo(dataServiceAttributeInfo);
		}
		// The entity's own type info also comes from the introspector, looked up by class name.
		TypeInfo typeInfo = introspector.getTypeInfo(className);
		dataServiceEntityInfo.entityTypeInfo = typeInfo;
		return dataServiceEntityInfo;
	}
	
	private DataServiceAttributeInfo createAttributeInfo(String propertyName, TypeInfo propertyType)
	{
		DataServiceAttributeInfo dataServiceAttributeInfo = new DataServiceAttributeInfo();
		dataServiceAttributeInfo.attributeName = propertyName;
		// The introspector's TypeInfo is stored by reference; an association later replaces the
		// reference rather than changing the object.
		dataServiceAttributeInfo.attributeTypeInfo = propertyType;
		return dataServiceAttributeInfo;
	}
}
