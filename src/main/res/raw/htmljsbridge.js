// Served to html ads that load "htmljsbridge.js": forwards the page's taps and visibility
// changes to the SDK as JSON events through TormeraSDKBridge.postMessage.
(function () {
  function post(e, gestureType) {
    if (!window.TormeraSDKBridge) return;
    window.TormeraSDKBridge.postMessage(JSON.stringify({
      type: e.type,
      x: e.clientX === undefined ? null : e.clientX,
      y: e.clientY === undefined ? null : e.clientY,
      isTrusted: !!e.isTrusted,
      target: e.target && e.target.id ? e.target.id : null,
      viewport: { width: window.innerWidth, height: window.innerHeight },
      devicePixelRatio: window.devicePixelRatio,
      orientation: screen.orientation ? screen.orientation.type : null,
      visibilityState: document.visibilityState,
      gestureType: gestureType || null
    }));
  }
  document.addEventListener('click', function (e) { post(e, 'tap'); }, true);
  document.addEventListener('visibilitychange', function (e) { post(e); });
})();
