/*
 * Registers Hessian handling for TopLink lazy collections, plus a JSON serializer for IndirectList
 * in the default EJson manager. The serializers write IndirectList and IndirectSet, and the
 * deserializers read back the placeholders they emit. When the component starts, activate takes
 * the binding injected for the hessian protocol and passes it to the static registration method.
 * That method can also be called directly with any HessianBinding.
 */
package com.garvanix.common.remote.ejb.io;

import com.garvanix.common.annotations.es.ESRef;
import com.garvanix.common.annotations.es.EasyService;
import com.garvanix.common.remote.IBinding;
import com.garvanix.common.remote.core.UnAccessableList;
import com.garvanix.common.remote.core.UnAccessableSet;
import com.garvanix.common.remote.core.hessian.HessianBinding;
import com.garvanix.common.remote.ejb.io.hessian.toplink.IndirectListSerializer;
import com.garvanix.common.remote.ejb.io.hessian.toplink.IndirectSetSerializer;
import com.garvanix.common.remote.ejb.io.hessian.toplink.UnAccessableListForEJBDeserializer;
import com.garvanix.common.remote.ejb.io.hessian.toplink.UnAccessableSetForEJBDeserializer;
import com.garvanix.ejson.EJsonManager;

import oracle.toplink.essentials.indirection.IndirectList;
import oracle.toplink.essentials.indirection.IndirectSet;

import org.osgi.service.component.ComponentContext;

@EasyService(noservice = true)
public class SerializerRegieter {
	@ESRef(target = "(protocol=hessian)")
	IBinding hessianinding;
	protected void activate(ComponentContext context) {
    	// The bound service must be a HessianBinding, or this cast throws ClassCastException and
    	// no serializer is registered.
    	HessianBinding hb = ((HessianBinding) hessianinding);
    	registerNecessarySerializeres(hb);
    }
    public static void registerNecessarySerializeres(HessianBinding hb) {
		hb.registerSerializer(IndirectSet.class, new IndirectSetSerializer());
    	hb.registerSerializer(IndirectList.class, new IndirectListSerializer());
    	// These deserializers are keyed by the placeholder classes, so an UnAccessableList or
    	// UnAccessableSet sent for an unloaded collection is rebuilt as an empty IndirectList or
    	// IndirectSet on the reading side.
    	hb.registerDeserializer(UnAccessableList.class, new UnAccessableListForEJBDeserializer());
    	hb.registerDeserializer(UnAccessableSet.class, new UnAccessableSetForEJBDeserializer());
    	// This is a different class from the Hessian IndirectListSerializer imported above, so it
    	// is named in full. Only lists get a JSON serializer here; IndirectSet has none.
    	EJsonManager.getDefaultManager().register(IndirectList.class, new com.garvanix.common.remote.ejb.io.json.toplink.IndirectListSerializer());
    }
}
