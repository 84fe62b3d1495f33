/*
 * Publishes the caller-routed log as an ILog service. On activation it reads the bundle's
 * META-INF/i18n.xml, takes its first namespace, initializes LogManager from the LogConfig held by
 * the config admin, and then replaces the level display names with localized text. getMock builds
 * and registers the same setup outside a running container, using mock collaborators. Errors
 * during activation go to the injected IMLog instead of propagating.
 */
package com.garvanix.common.log.imp;

import com.garvanix.common.annotations.es.ESRef;
import com.garvanix.common.annotations.es.EasyService;
import com.garvanix.common.conf.IEasyServiceConfAdmin;
import com.garvanix.common.i18n.I18nMultiNamespace;
import com.garvanix.common.i18n.I18nSingleNamespace;
import com.garvanix.common.i18n.impl.I18nServiceImp;
import com.garvanix.common.log.ILog;
import com.garvanix.common.log.IMLog;
import com.garvanix.common.log.MessageLevel;
import com.garvanix.common.log.config.LogConfig;
import com.garvanix.common.xml.IEasyObjectXMLTransformer;
import com.garvanix.osgi.es.util.EasyServiceManagerImpMock;

import java.util.Locale;
import java.util.Map;

import org.osgi.service.component.ComponentContext;

@EasyService(interfaces = { ILog.class }, immediate = true)
public class OSGILog extends LogProxy {
	@ESRef
	IEasyServiceConfAdmin ca;
	@ESRef
	IMLog mlog;
	@ESRef
	IEasyObjectXMLTransformer xtf;

	// Reuses an ILog already registered with the mock manager; otherwise it wires mocks, runs init
	// and registers the result, so later calls get the same instance.
	public static OSGILog getMock() {
		EasyServiceManagerImpMock esm = EasyServiceManagerImpMock.getMock();
		OSGILog imp = (OSGILog) esm.getService(ILog.class, null);
		if (imp == null) {
			imp = new OSGILog();
			IEasyObjectXMLTransformer xtfmock = (IEasyObjectXMLTransformer) EasyServiceManagerImpMock
					.prepareMock("com.garvanix.common.xml.impl.EasyObjectXMLTransformerImpl");
			imp.xtf = xtfmock;

			IEasyServiceConfAdmin confmock = (IEasyServiceConfAdmin) EasyServiceManagerImpMock
					.prepareMock("com.garvanix.common.conf.impl.EasyServiceConfAdminImp");
			imp.ca = confmock;
			imp.mlog = esm.getService(IMLog.class, null);
			I18nServiceImp i18nmock = (I18nServiceImp) EasyServiceManagerImpMock
					.prepareMock(I18nServiceImp.class.getName());
			imp.init(((I18nServiceImp) i18nmock.getI18nService("com.garvanix.common.log.impl"))
					.getI18nSingleNamespace());
			imp = (OSGILog) esm.registerService(ILog.class.getName(), null,
					imp);
		}

		return imp;

	}

	// LogManager is initialized first, so if its init throws, the level names keep their previous
	// values.
	protected void init(I18nSingleNamespace logI18nSn) {

		// The config is looked up under the LogImp class, matching the config point named in
		// LogManager's missing-config message.
		LogConfig logcfg = ca.get(LogImp.class, LogConfig.class);
		LogManager.instance.init(logcfg);
		// Writes into the shared map LogManager returns, so every later reader sees the localized
		// names.
		Map<MessageLevel, String> logLevelI18nMap = LogManager
				.getLogLevelI18nMap();
		// Uses the JVM default locale at this moment; a later locale change does not refresh the
		// names.
		Locale locale = Locale.getDefault();
		logLevelI18nMap.put(MessageLevel.trace,
				logI18nSn.getString("MessageLevel.trace", locale));
		logLevelI18nMap.put(MessageLevel.debug,
				logI18nSn.getString("MessageLevel.debug", locale));
		logLevelI18nMap.put(MessageLevel.info,
				logI18nSn.getString("MessageLevel.info", locale));
		logLevelI18nMap.put(MessageLevel.warn,
				logI18nSn.getString("MessageLevel.warn", locale));
		logLevelI18nMap.put(MessageLevel.error,
				logI18nSn.getString("MessageLevel.error", locale));
		logLevelI18nMap.put(MessageLevel.fatal,
				logI18nSn.getString("MessageLevel.fatal", locale));
		logLevelI18nMap.put(MessageLevel.off,
				logI18nSn.getString("MessageLevel.off", locale));
	}

	protected void activate(ComponentContext context) {
		try {
			I18nMultiNamespace i18n = xtf
					.parse(context
							.getBundleContext()
							.getBundle()
							.getResource("META-INF/i18n.xml"),
							I18nMultiNamespace.class);
			// Only the first namespace of the parsed map is used; an empty map makes next() throw
			// NoSuchElementException, which the catch below reports.
			I18nSingleNamespace logI18nSn = i18n.getI18nNamespaces().values()
					.iterator().next();
			init(logI18nSn);
		} catch (Throwable e) {
			// Activation never fails outward; a missing resource, a parse error or an init
			// exception is only logged, leaving LogManager in whatever state it reached.
			mlog.error("log service init error", e);
		}
	}

	protected void deactivate(ComponentContext context) {
	}

}
