/*
 * Attaches the converters configured for a persistence unit to TopLink field mappings while the
 * session is set up. The unit's PersistenceUnitInfoImp is read from the register service, and each
 * listed attribute gets a ConverterWrapper around a new IConverter.
 */
package com.garvanix.common.ejb.impl.oracle.toplink.essentials;

import com.garvanix.common.annotations.es.ESRef;
import com.garvanix.common.annotations.es.EasyService;
import com.garvanix.common.convert.IConverter;
import com.garvanix.common.ejb.impl.ConverterMappingInfo;
import com.garvanix.common.ejb.impl.ISimpleRegisterService;
import com.garvanix.common.ejb.impl.PersistenceUnitInfoImp;
import com.garvanix.osgi.es.util.EasyServiceManagerImpMock;

import oracle.toplink.essentials.descriptors.RelationalDescriptor;
import oracle.toplink.essentials.mappings.DirectToFieldMapping;
import oracle.toplink.essentials.sessions.Session;
import oracle.toplink.essentials.tools.sessionconfiguration.SessionCustomizer;

@EasyService(beanFactory=Object.class)
public class ESSessonCustomizer implements SessionCustomizer{

	@ESRef
	ISimpleRegisterService jndiCtx;
	
	@Override
	public void customize(Session session) throws Exception {
		
		if (jndiCtx == null) // TopLink creates this by reflection: standalone, take the registry of the mock
			jndiCtx = EasyServiceManagerImpMock.getMock().getService(ISimpleRegisterService.class, null);
		String name = session.getName();
		// Takes the text after the last hyphen, e.g. "file:/app/-orders" gives "orders". A name
		// without a hyphen is used whole, since lastIndexOf returns -1.
		String unit = name.substring(name.lastIndexOf("-") + 1);
		
		PersistenceUnitInfoImp pui = (PersistenceUnitInfoImp) jndiCtx.lookup("java:comp/env/pui/"+unit);
		for(ConverterMappingInfo cmi:pui.getConverterMappingList()){
			RelationalDescriptor descriptor = (RelationalDescriptor) session.getDescriptor(pui.getClassLoader().loadClass(cmi.type));
			// The attribute must be mapped directly to a column, or the cast fails. Entity and
			// converter classes load through the unit's class loader, and the converter needs a
			// public no-argument constructor.
			DirectToFieldMapping mapping = (DirectToFieldMapping) descriptor.getMappingForAttributeName(cmi.field);
			ConverterWrapper cw = new ConverterWrapper();
			cw.setConverter((IConverter) pui.getClassLoader().loadClass(cmi.converter).newInstance());
			mapping.setConverter(cw);
		}
		
	}

}
