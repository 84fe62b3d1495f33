package com.garvanix.common.servlet.impl;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * One filter shared by all servlets of a context: initialized when the first of them starts, destroyed when
 * the last of them stops.
 */
public class FilterAdapter implements Filter {
	protected Filter filter;
	protected int users;

	public FilterAdapter(Filter filter) {
		this.filter = filter;
	}

	public synchronized void init(FilterConfig config) throws ServletException {
		if (users == 0) {
			filter.init(config);
		}
		users++;
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
			ServletException {
		filter.doFilter(request, response, chain);
	}

	public synchronized void destroy() {
		if (users > 0 && --users == 0) {
			filter.destroy();
		}
	}

	public Filter getFilter() {
		return filter;
	}
}
