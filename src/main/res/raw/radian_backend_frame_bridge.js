// Runs in each Apps Script frame; the frame that has google.script.run serves the queued RPC requests.
(function () {
  if (window.__radianFrameBridge) return;
  window.__radianFrameBridge = true;
  var ready = false;
  function text(value) { return typeof value === 'string' ? value : JSON.stringify(value); }
  function answer(id, success) {
    return function (value) {
      RadianBackendCallback.onResult(id, success, success ? text(value) : String(value && value.message || value));
    };
  }
  setInterval(function () {
    if (!(window.google && google.script && google.script.run) || !window.RadianBackendRpc) return;
    if (!ready) {
      ready = true;
      RadianBackendCallback.onReady(true);
    }
    while (RadianBackendRpc.hasPendingRequest()) {
      var request = JSON.parse(RadianBackendRpc.takeRequest() || '{}');
      try {
        var runner = google.script.run.withSuccessHandler(answer(request.id, true)).withFailureHandler(answer(request.id, false));
        runner[request.method].apply(runner, request.args || []);
      } catch (e) {
        answer(request.id, false)(e);
      }
    }
  }, 250);
})();
