package com.valdatra.struts.action;

import com.valdatra.util.Util;

import java.util.Collection;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

public abstract class BaseAction extends Action
{
	public static final String S_ACTION_ERRORS_KEY = "org.apache.struts.action.ERROR";
	public static final String S_BASIC_ERROR_MESSAGE = "errors.msg";

	/**
	 * This is used by the debug method, all subclasses must provide this
	 *so that we know where to log to
	 */
	public abstract Logger getLogger();
	
	/**
	 * This is just a shorthand for logging
	 */
	public void debug(String value) { getLogger().debug(value); }
	
	
	/**
	 * Classes can override this if they need it.
	 * The default implemenation does nothing
	 */
	public void init(ActionMapping mapping,
						  ActionForm form,
						  HttpServletRequest request,
						  HttpServletResponse response)
			throws Exception
	{
	}

	/**
	 * Invokes the underlying "model" code and returns the method to redirect to.
	 * The default implementation is to not implement security, other app specific
	 *    classes must override this.
	 *
	 * returning null doesn't forward, only return non-null to forward
	 */
	public ActionForward processSecurity(ActionMapping mapping,
				 ActionForm form,
				 HttpServletRequest request,
				 HttpServletResponse response)
		throws Exception
	{
		return null;
	}

	/**
	 * This method handles the logging, processing, and doing other tasks
	 * common to all actions.
	 */
	public ActionForward execute(
			ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response)
		throws Exception
	{
		ActionErrors actionErrors = new ActionErrors();
		
		init(mapping, form, request, response);
		ActionForward processSecurity = processSecurity(mapping, form, request, response);
		
		if(processSecurity != null) return processSecurity;
		
		ActionForward process = process(mapping, form, request, response);

		if(actionErrors.size() > 0) //only save if there are errors
			this.saveErrors(request, actionErrors);

		if(process != null) debug("Forwarding to: " + process.getPath());
		return process;
	}




	/**
	 * derived classes implement this
	 */
	public abstract ActionForward process(ActionMapping mapping,
						  ActionForm form,
						  HttpServletRequest request,
						  HttpServletResponse response)
				throws Exception;





		/******************************************************************
		 *     ERROR HANDLING MESSAGING
		 ******************************************************************/
		public ActionErrors getErrors(HttpServletRequest request)
		{
			ActionErrors errors = (ActionErrors) request.getAttribute(S_ACTION_ERRORS_KEY);
			if(errors == null) errors = new ActionErrors();
			return errors;
		}
		
		public void addErrorMessages(HttpServletRequest request, ActionErrors errors)
		{
			//keep what's already there
			ActionErrors actionErrors = getErrors(request);

			for(Iterator it = errors.get(); it.hasNext(); )
			{
				ActionMessage errorMessage = (ActionMessage) it.next();

				actionErrors.add(ActionErrors.GLOBAL_MESSAGE, errorMessage);
				debug("Added errorMessage from actionErrors: " + Util.join(", ", errorMessage.getValues()));
			}
			
			saveErrors(request, actionErrors);
		}
		
		public void addErrorMessage(HttpServletRequest request, String errorMessage)
		{
			//keep what's already there
			ActionErrors actionErrors = getErrors(request);

			//append message
			actionErrors.add(ActionErrors.GLOBAL_MESSAGE,
					new ActionError(S_BASIC_ERROR_MESSAGE, errorMessage));
			debug("Added errorMessage: " + errorMessage);
			saveErrors(request, actionErrors);
		}
		
		/**
		 * this adds a collection of error messages, which are assumed to be simple strings
		 */
		public void addErrorMessages(HttpServletRequest request, Collection errorMessages)
		{
			//keep what's already there
			ActionErrors actionErrors = getErrors(request);

			for(Iterator it = errorMessages.iterator(); it.hasNext(); )
			{
				String errorMessage = (String) it.next();

				//append message
				actionErrors.add(ActionErrors.GLOBAL_MESSAGE,
						new ActionError(S_BASIC_ERROR_MESSAGE, errorMessage));
				debug("Added errorMessage from Collection: " + errorMessage);
			}
			
			saveErrors(request, actionErrors);
		}
		
		
}
