# Equinox configuration; the starter appends osgi.bundles from BundleConfig.xml
osgi.noShutdown=true
eclipse.ignoreApp=true
osgi.bundles.defaultStartLevel=4
org.osgi.service.http.port=8186
org.eclipse.equinox.http.jetty.http.host=127.0.0.1
osgi.frameworkParentClassloader=app
org.osgi.framework.system.packages.extra=javax.transaction;version=1.1.0
# JAAS login configuration: the stand-in login module, users in conf/users.properties
java.security.auth.login.config=conf/jaas.config
