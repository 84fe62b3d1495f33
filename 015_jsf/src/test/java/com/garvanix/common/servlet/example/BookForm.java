package com.garvanix.common.servlet.example;

import com.garvanix.common.annotations.es.ESRef;
import com.garvanix.common.annotations.es.EasyService;
import com.garvanix.common.ejb.manage.IEntityCRUDService;
import com.garvanix.common.servlet.jsf.util.JsfBeanWrapper;
import com.garvanix.common.servlet.jsf.util.JsfErrorHandler;

import java.util.Map;

import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;

/**
 * The backing bean of books.jsp: the book b1 of the persistence unit webexample, bound through a
 * JsfBeanWrapper (made by JSF; its CRUD service is filled in when it is created).
 */
@EasyService(beanFactory = Object.class)
public class BookForm implements JsfErrorHandler {
	@ESRef(target = "(unit=webexample)")
	IEntityCRUDService crud;

	JsfBeanWrapper book;

	public Map<String, Object> getBook() throws Exception {
		if (book == null) {
			Book b = crud.find(Book.class, "b1");
			if (b == null) {
				b = new Book();
				b.setId("b1");
				b.setTitle("Dune");
				b.setPages(412);
				b = (Book) crud.create(b);
			}
			book = new JsfBeanWrapper(b, crud, this);
		}
		return book;
	}

	/**
	 * @return what the database holds for b1
	 */
	public String getStored() {
		Book b = crud.find(Book.class, "b1");
		return b == null ? "-" : b.getTitle() + ", " + b.getPages();
	}

	public String save() throws Exception {
		if (!FacesContext.getCurrentInstance().getMessages().hasNext()) {
			book = new JsfBeanWrapper(crud.update(book.get$Bean()), crud, this);
		}
		return null;
	}

	public void handleError(Throwable th) {
		FacesContext.getCurrentInstance().addMessage(null,
				new FacesMessage(FacesMessage.SEVERITY_ERROR, th.getMessage(), th.getMessage()));
	}
}
