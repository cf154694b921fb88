// The pages' side of the native bridge: every call carries this page's bridge token.
(function () {
  var native = window.XzdBridge;
  function call(method) {
    var args = [window.__AE__.token].concat(Array.prototype.slice.call(arguments, 1));
    return native ? native[method].apply(native, args) : undefined;
  }
  window.aeBridge = {
    download: function (request) { call('download', JSON.stringify(request)); },
    cancelDownload: function (id) { call('cancelDownload', id); },
    pay: function (request) { call('pay', JSON.stringify(request)); },
    startListening: function (session) { call('startListening', JSON.stringify(session)); },
    stopListening: function (token) { call('stopListening', token); },
    holdForNextEpisode: function (token) { return call('holdForNextEpisode', token); },
    canContinueQueue: function (token) { return call('canContinueQueue', token); },
    speak: function (id, text) { call('speak', id, text); },
    stopSpeaking: function () { call('stopSpeaking'); }
  };
})();
