/*
 * Accepts a multipart POST, saves its first file part under an uploads folder in the servlet
 * context's temporary directory, and passes the saved path to a Transport session bean whose
 * importFromXML returns the imported tasks. The list is stored in the session as ImportTasks, and
 * the browser is redirected to import_result under the session's homepage attribute. A failure
 * while parsing, writing or importing is stored in the session as error, and the request is
 * forwarded to /error.jsp.
 */
package main;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.RemoveException;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

import sessionBeans.TransportBeanLocal;
import sessionBeans.TransportBeanLocalHome;

public class UploadServlet extends HttpServlet
{
	private static final long serialVersionUID = -3208409086358916855L;

	protected void doPost(HttpServletRequest request, 
											HttpServletResponse response) 
					throws ServletException, 
								 IOException
	{
		// Check that we have a file upload request
		boolean isMultipart = ServletFileUpload.isMultipartContent(request);
		// A request that is not multipart gets neither a redirect nor a forward; the method just
		// returns.
		if(isMultipart)
		{
			FileItemFactory factory = new DiskFileItemFactory();
			ServletFileUpload upload = new ServletFileUpload(factory);
			try
			{
				// Parse the request
				List items = upload.parseRequest(request);
				Iterator iterator = items.iterator();
				FileItem item;
				// Skips plain form fields to reach the first file part. With no file part, it
				// returns without saving or redirecting.
				do
				{
					if(!iterator.hasNext())
						return;

					item = (FileItem)iterator.next();
				} while(item.isFormField());
				String fileName = item.getName();
				// Keep only the bare file name so it cannot point outside the upload folder
				if(fileName != null)
					fileName = new File(fileName).getName();
				// Файл хранится во временной папке приложения, а не среди раздаваемых страниц
				String root = ((File)getServletContext().getAttribute("javax.servlet.context.tempdir")).getPath();
				// mkdirs also creates any missing parent folders.
				File path = new File(root + "/uploads");
				if(!path.exists())
					path.mkdirs();
				File uploadedFile = new File(path + "/" + fileName);
				System.out.println(uploadedFile.getAbsolutePath());
				item.write(uploadedFile);

				// Перечень задач импортирован (подключение Session Bean, вызов
				// метода importFromXML)
				ArrayList ArrayTasks = doImport(uploadedFile.getAbsolutePath());

				// Помещаем список в сессию для отображения на результирующей
				// странице
				request.getSession().setAttribute("ImportTasks", ArrayTasks);

				// Переадресуем пользователя на страницу показа результата
				// импорта
				String redirect_address = request.getSession().getAttribute("homepage") + "/import_result";
				response.sendRedirect(response.encodeRedirectURL(redirect_address));
			}
			catch(FileUploadException e)
			{
				handleException(request, response, e);
			}
			catch(Exception e)
			{
				// Also receives the EJBException rethrown by doImport and any error from
				// item.write.
				handleException(request, response, e);
			}

		}

	}

	/**
	 * Creates a bean instance, runs the import and then removes the instance. Naming, create and
	 * remove failures, and an EJBException itself, are all rethrown wrapped in a new EJBException.
	 */
	private ArrayList doImport(String absolutePath)
			throws EJBException
	{
		try
		{
			InitialContext ic = new InitialContext();
			TransportBeanLocalHome transportHome = (TransportBeanLocalHome)ic.lookup("java:comp/env/ejb/Transport");
			TransportBeanLocal transport = transportHome.create();
			ArrayList ArrayTasks = transport.importFromXML(absolutePath);
			transport.remove();
			return ArrayTasks;
		}
		catch(RemoveException ex)
		{
			throw new EJBException(ex);
		}
		catch(EJBException ex)
		{
			throw new EJBException(ex);
		}
		catch(CreateException ex)
		{
			throw new EJBException(ex);
		}
		catch(NamingException ex)
		{
			throw new EJBException(ex);
		}
	}

	private void handleException(HttpServletRequest request, 
															HttpServletResponse response, 
															Exception ex)
					throws ServletException, 
								 IOException
	{
		// getSession(true) creates a session if none exists so the error can be stored. Forwarding
		// needs a response that is not yet committed.
		request.getSession(true).setAttribute("error", ex);
		RequestDispatcher dispatcher = request.getRequestDispatcher("/error.jsp");
		dispatcher.forward(request, response);
	}
}
