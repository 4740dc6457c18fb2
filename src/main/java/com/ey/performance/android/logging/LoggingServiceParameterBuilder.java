package com.ey.performance.android.logging;

/**
 * Collects the arguments of a LoggingService client event through chained setters and passes them
 * to logClientEvent when sent. send() uses the long overload with the article, reason and payload
 * fields. send(String) passes its data to the short overload, so those three fields are not used
 * there.
 */
public class LoggingServiceParameterBuilder {
    private LoggingService _service;
    private String _issueId;
    private LoggingService.ClientEvent _event;
    /**
     * Defaults to "" rather than null, so unless it is set the description carries the empty pair
     * "externalErrorCode=".
     */
    private String _externalErrorCode = "";
    private LoggingService.ClientEventErrorType _errorType;
    private String _integratorId = null;
    private String _articleId = null;
    private String _responseSizeExpected = null;
    private String _responseSizeActual = null;
    private LoggingService.ClientEventUnderlyingReason _reason;
    private LoggingService.ClientEventPayload _payload;
    
	public LoggingServiceParameterBuilder(LoggingService service) {
		_service = service;
	}
	
	public LoggingServiceParameterBuilder setIssueId(String issueId) {
		_issueId = issueId;
		return this;
	}
	
	public LoggingServiceParameterBuilder setClientEvent(LoggingService.ClientEvent event) {
		_event = event;
		return this;
	}
	
	public LoggingServiceParameterBuilder setExternalErrorCode(String errorCode) {
		_externalErrorCode = errorCode;
		return this;
	}
	
	public LoggingServiceParameterBuilder setClientEventErrorType(LoggingService.ClientEventErrorType errorType) {
		_errorType = errorType;
		return this;
	}

    public LoggingServiceParameterBuilder setArticleId(String articleId) {
        _articleId = articleId;
        return this;
    }

    public LoggingServiceParameterBuilder setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason reason) {
        _reason = reason;
        return this;
    }

    public LoggingServiceParameterBuilder setPayload(LoggingService.ClientEventPayload payload) {
        _payload = payload;
        return this;
    }

	/**
	 * Each call sends one event built from the current field values, and the fields are not reset,
	 * so the builder can be sent again.
	 */
	public void send() {
		_service.logClientEvent(_issueId, _event, _externalErrorCode, _errorType, _integratorId, _articleId, _responseSizeExpected, _responseSizeActual, _reason, _payload);
    }

    public void send(String data) {
        _service.logClientEvent(_issueId, _event, _externalErrorCode, _errorType, data);
    }
}
