package com.valmevia.webview;

import android.webkit.JavascriptInterface;

/**
 * Puente "interception" de la WebView: la pagina lo llama antes de cada peticion AJAX o envio de
 * formulario para que el cliente Java conozca el metodo y el cuerpo, que shouldInterceptRequest no
 * recibe.
 */
public class JavascriptPostIntercept {

	public interface JavascriptPostInterceptInterface {
		void nextMessageIsAjaxRequest(AjaxRequestContents contents);
		void nextMessageIsFormRequest(FormRequestContents contents);
	}

	public static class AjaxRequestContents {
		private final String method;
		private final String body;

		public AjaxRequestContents(String method, String body) {
			this.method = method;
			this.body = body;
		}

		public String getMethod() {return method;}
		public String getBody() {return body;}
	}

	public static class FormRequestContents {
		private final String method;
		private final String json;

		public FormRequestContents(String method, String json) {
			this.method = method;
			this.json = json;
		}

		public String getMethod() {return method;}
		public String getJson() {return json;}
	}

	private final JavascriptPostInterceptInterface interceptInterface;

	public JavascriptPostIntercept(JavascriptPostInterceptInterface interceptInterface) {
		this.interceptInterface = interceptInterface;
	}

	/** La pagina lo llama justo antes de lanzar un XMLHttpRequest */
	@JavascriptInterface
	public void customAjax(String method, String body) {
		interceptInterface.nextMessageIsAjaxRequest(new AjaxRequestContents(method, body));
	}

	/** La pagina lo llama justo antes de enviar un formulario, con sus campos en JSON */
	@JavascriptInterface
	public void customSubmit(String json, String method) {
		interceptInterface.nextMessageIsFormRequest(new FormRequestContents(method, json));
	}
}
