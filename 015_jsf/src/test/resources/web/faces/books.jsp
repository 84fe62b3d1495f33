<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<f:view>
<html><body>
<h1><h:outputText value="#{i18n.books}"/></h1>
<h:form id="book">
  <h:inputText id="title" value="#{bookForm.book.title}"/>
  <h:inputText id="pages" value="#{bookForm.book.pages}"/>
  <h:commandButton id="save" value="#{i18n.save}" action="#{bookForm.save}"/>
</h:form>
<h:messages id="errors" style="color: red"/>
<p>stored: <h:outputText id="stored" value="#{bookForm.stored}"/></p>
</body></html>
</f:view>
