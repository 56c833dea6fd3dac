package com.norbevia.pogo.monitoring;

/**
 * A source of runtime information that RuntimeInfoPublisher sends to the Content Manager: the name
 * and type of the service it reports on and the Content Manager search path of that service.
 */
public class RuntimeInfoReporter {
	private final String serviceName;
	private final String serviceType;
	private String searchPath;

	public RuntimeInfoReporter(String serviceName, String serviceType) {
		this.serviceName = serviceName;
		this.serviceType = serviceType;
	}

	public String getServiceName() {
		return serviceName;
	}

	public String getServiceType() {
		return serviceType;
	}

	public String getSearchPath() {
		return searchPath;
	}

	public void setSearchPath(String searchPath) {
		this.searchPath = searchPath;
	}
}
