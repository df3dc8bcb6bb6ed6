/*
 * Builds sessions through Guice. Both create paths wrap the caller's application context and
 * assemble the connected-session modules: webservice bindings, extension loading, then any added
 * override modules. That stack goes to BareSessionModule inside the bare-session modules, and the
 * resulting injector yields a BareSession. create(Context) does this on the calling thread with
 * the app-session webservice module. create(Context, String, SessionCreationCallback) first checks
 * the INTERNET permission, then builds on a new thread pool and posts the result to the main
 * thread. Extensions and added modules are read when the modules are assembled, so register them
 * before calling create.
 */
package com.mivilin.rescuesdk.internal.session;

import android.Manifest.permission;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.ProvisionException;
import com.google.inject.util.Modules;
import com.mivilin.rescuesdk.api.ext.Extension;
import com.mivilin.rescuesdk.api.session.Session;
import com.mivilin.rescuesdk.api.session.SessionFactory;
import com.mivilin.rescuesdk.internal.ext.ExtensionLoaderModule;
import com.mivilin.rescuesdk.internal.session.init.WebserviceModule;
import com.mivilin.rescuesdk.internal.session.init.appsession.AppSessionWebserviceModule;
import com.mivilin.rescuesdk.internal.session.init.sdksession.SdkWebserviceModule;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SessionFactoryImpl extends SessionFactory {

	/**
	 * Override modules applied on top of the bare-session stack in getBareModules.
	 */
	private List<Module> additionalBareModules = new ArrayList<>();
	/**
	 * Override modules applied one after another on top of the connected-session stack in
	 * getModules; for the same binding a later module wins over an earlier one.
	 */
	private ArrayList<Module> additionalModules = new ArrayList<>();
	/**
	 * A set, so registering the same extension class twice keeps a single entry.
	 */
	private Set<Class<? extends Extension>> extensionClasses = new HashSet<>();

	/**
	 * Returns this so calls can be chained; takes effect only if called before create assembles
	 * the modules.
	 */
	public SessionFactory addModule(Module module) {
		additionalModules.add(module);
		return this;
	}

	public SessionFactory addBareModule(Module module) {
		additionalBareModules.add(module);
		return this;
	}

	/**
	 * Synchronous path: the injector is built on the caller's thread and no INTERNET permission
	 * check is made. The new cached pool is passed to the session modules.
	 */
	public Session create(Context context) {
		Context sanitizedContext = sanitize(context);

		return createSessionInternal(
				sanitizedContext,
				Executors.newCachedThreadPool(),
				getModules(new AppSessionWebserviceModule())
		);
	}

	@Override
	public void useExtension(Class<? extends Extension> extensionClass) {
		// Compatibility is checked against the extensions registered so far before the new class
		// is added, so if the check throws, the set is left unchanged.
		checkCompatibility(extensionClass);

		extensionClasses.add(extensionClass);
	}

	private void checkCompatibility(Class<? extends Extension> extensionClass) {
		ExtensionCompatibilityChecker checker = new ExtensionCompatibilityChecker();
		checker.check(extensionClasses, extensionClass);
	}

	@Override
	public void create(Context context, String apiKey, SessionCreationCallback callback) {
		Context sanitizedContext = sanitize(context);

		// The permission check runs before the callback null check, so a missing permission is
		// reported even when the callback is null.
		throwExceptionIfMissingInternetPermission(sanitizedContext);

		if (callback == null) {
			throw new IllegalArgumentException("callback must not be null");
		}

		// The same pool runs the creation task and is handed to the session through its modules.
		final ExecutorService executor = Executors.newCachedThreadPool();

		// The connected modules are assembled here on the calling thread; the bare modules and the
		// injector are built later on a pool thread.
		com.google.inject.Module module = getModules(new SdkWebserviceModule(apiKey));
		executor.execute(
				new CreateSessionTask(sanitizedContext, callback, module, executor)
		);
	}

	/**
	 * Wrapping the application context keeps the session from holding the caller's Activity or any
	 * other short-lived context.
	 */
	private Context sanitize(Context context) {
		return new ContextWrapper(context.getApplicationContext());
	}

	private class CreateSessionTask implements Runnable {

		private Context context;
		private final SessionCreationCallback callback;
		private final com.google.inject.Module module;
		private final ExecutorService executor;

		private CreateSessionTask(Context context, SessionCreationCallback callback, com.google.inject.Module module,
								  ExecutorService executor) {
			this.context = context;
			this.callback = callback;
			this.module = module;
			this.executor = executor;
		}

		@Override
		public void run() {
			// Runs on a pool thread; only the callback is posted to the main looper, so
			// onSessionCreated runs on the main thread.
			final Session session = createSessionInternal(this.context, executor, module);
			new Handler(Looper.getMainLooper()).post(()->{
				callback.onSessionCreated(session);
			});
		}
	}

	/**
	 * Only a ProvisionException is turned into the wrapped RuntimeException; other exceptions from
	 * Guice reach the caller unchanged.
	 */
	public Session createSessionInternal(Context context, ExecutorService executor, Module... modules) {
		com.google.inject.Module combinedModule = getBareModules(context, executor, modules);

		try {
			Injector injector = Guice.createInjector(combinedModule);
			return injector.getInstance(BareSession.class);
		} catch (ProvisionException provisionException) {
			throw newMeaningfulException(provisionException);
		}
	}

	/**
	 * Throws the wrapped exception itself rather than returning it, and keeps the
	 * ProvisionException as the cause.
	 */
	private RuntimeException newMeaningfulException(ProvisionException provisionException) {
		throw new RuntimeException("Unable to create Rescue session", provisionException);
	}

	public com.google.inject.Module getModules(com.google.inject.Module webserviceModule) {
		// The connected stack combines the webservice bindings, wrapped in ConnectedSessionModule,
		// with extension loading in connected mode.
		Module combinedModule = Modules.combine(
				new ConnectedSessionModule(
						new WebserviceModule(webserviceModule)
				),
				new ExtensionLoaderModule(
						extensionClasses,
						new ExtensionLoaderModule.ConnectedStrategy()
				)
		);

		for (Module module : additionalModules) {
			// Each pass wraps the result so far: with modules A then B, B overrides bindings from
			// both the base stack and A.
			combinedModule = Modules.override(combinedModule).with(module);
		}
		return combinedModule;
	}

	public com.google.inject.Module getBareModules(Context context, ExecutorService executor, Module... modules) {
		com.google.inject.Module combinedModule = Modules.combine(
				new ExtensionLoaderModule(
						extensionClasses,
						new ExtensionLoaderModule.BareModuleStrategy()
				),
				new BareSessionModule(context, executor, modules)
		);

		// All bare override modules are applied together in one override, unlike the chained
		// passes in getModules.
		combinedModule = Modules.override(combinedModule).with(additionalBareModules);
		return combinedModule;
	}

	private static void throwExceptionIfMissingInternetPermission(Context sanitizedContext) {
		// checkCallingOrSelfPermission returns PERMISSION_GRANTED or PERMISSION_DENIED, and any
		// result other than granted throws.
		int hasInternetPermission = sanitizedContext.checkCallingOrSelfPermission(permission.INTERNET);
		if (hasInternetPermission != PackageManager.PERMISSION_GRANTED) {
			throw new RuntimeException("missing android.permission.INTERNET");
		}
	}

}
