<p>nested page: <%= request.getServletPath() %> in ${pageContext.request.contextPath}</p>
