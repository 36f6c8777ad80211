// Processes the session inbox when MainActivity kicks it, sending each event to one backend server function.
(function () {
  if (window.__radianBrainWorker) return;
  window.__radianBrainWorker = true;
  var BRAIN_VERSION = 'brain-1';
  var busy = false;
  function mark(eventId, status, detail) {
    RadianSync.updateSessionEventStatus(eventId, status, JSON.stringify(detail));
  }
  function processNext(events, runId) {
    var event = events.shift();
    if (!event) {
      busy = false;
      return;
    }
    var detail = { brainVersion: BRAIN_VERSION, runId: runId, stage: 'backend', attemptStartedAt: new Date().toISOString() };
    mark(event.eventId, 'PROCESSING', detail);
    google.script.run.withSuccessHandler(function () {
      detail.stage = 'done';
      detail.attemptFinishedAt = new Date().toISOString();
      mark(event.eventId, 'PROCESSED', detail);
      processNext(events, runId);
    }).withFailureHandler(function (error) {
      detail.lastError = String(error && error.message || error);
      detail.lastErrorCode = String(error && error.name || 'BACKEND_ERROR');
      mark(event.eventId, 'PENDING_BRAIN', detail);
      processNext(events, runId);
    }).processSessionEvent(JSON.stringify(event));
  }
  setInterval(function () {
    if (busy || !(window.google && google.script && google.script.run) || !window.RadianSync) return;
    if (!RadianBackendRpc.takeSyncKick()) return;
    var target = RadianBackendRpc.takeSyncTargetEventId();
    var events = JSON.parse(RadianSync.getSessionInboxJson() || '[]').filter(function (event) {
      return target ? event.eventId === target : event._logicalStatus !== 'PROCESSED';
    });
    busy = true;
    processNext(events, 'run-' + Date.now());
  }, 1000);
})();
