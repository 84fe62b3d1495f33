<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<%@ taglib uri="http://myfaces.apache.org/tomahawk" prefix="t" %>
<f:view>
<html><body>
<h1><h:outputText value="#{i18n.title}"/></h1>
<h:form id="form">
  <h:outputLabel for="age" value="#{i18n.age}"/>
  <h:inputText id="age" value="#{person.age}" required="true"><f:validateLongRange minimum="1" maximum="150"/></h:inputText>
  <h:message for="age" id="ageError" style="color: red"/>
  <h:commandButton id="save" value="#{i18n.save}"/>
</h:form>
<t:outputText id="saved" value="#{i18n.saved} #{person.age}" rendered="#{person.age != null}"/>
</body></html>
</f:view>
