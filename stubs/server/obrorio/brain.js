// Stand-in for the offer-wall service's brain script: the current flow of an event is the first
// flow the config lists for it under events.<name>.flows; an event without flows has none.
function first_flow(config, name) {
  var event = (config.events || {})[name];
  var flows = (event && event.flows) || {};
  for (var id in flows) {
    return flows[id];
  }
  return null;
}

function get_current_flow_android(id) {
  var input = JSON.parse(Android.getInputParams(id))[0];
  var flow = first_flow(input.config, input.event.name);
  Android.onResult(id, JSON.stringify(flow ? {output: flow} : {error: "no flow for " + input.event.name}));
}

function on_state_change_android(id) {
  Android.onResult(id, "{}");
}
